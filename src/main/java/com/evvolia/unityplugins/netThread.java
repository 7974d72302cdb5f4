/*
 * Runs on its own thread to refresh a set of downloaded files from a server over one TCP
 * connection. It first fetches a list file under a temporary name. The list's first line is
 * checked against the stored version, and each later line names a file that is fetched only if it
 * is not already in the write path. Requests and replies share one framing, a four-byte big-endian
 * length followed by the bytes, handled by send_data and recv_data through the socket streams that
 * run opens. Afterwards the temporary list replaces the saved one, the download table in CommonDL
 * is rebuilt or cleared, and the current time is recorded.
 */
package com.evvolia.unityplugins;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

class netThread extends Thread {
	final int SND_BUFF_LEN = 64;
	/**
	 * Size of the receive buffer. recv_data fills it in pieces and wraps back to its start once
	 * full, so files larger than this are streamed to disk in several writes.
	 */
	final int RCV_BUFF_LEN = 10240;
	/**
	 * Read timeout in milliseconds set on the socket. A read that stalls longer throws, which run
	 * catches and treats as a failure.
	 */
	final int TIME_OUT = 3000;
	
	int mPort = 0;
	/**
	 * The socket and streams are opened in run and used by send_data and recv_data, so those two
	 * may only be called after the connection is set up.
	 */
	Socket so = null;
	BufferedInputStream bis = null;
	BufferedOutputStream bos = null;
	CommonDL m_CommDl = null;

	public netThread(CommonDL p_Commdl, int p_nPort) {
		m_CommDl = p_Commdl;
		mPort = p_nPort;
	}

	public void run() {
		// The list is received under a temporary name and only replaces the saved list at
		// strOrgInfo after the connection ends.
		String strTmpInfo = m_CommDl.m_strWritePath + CommonDL.TMP_INFOFILE;
		String strOrgInfo = m_CommDl.m_strWritePath + m_CommDl.m_strInfoFile;
		String strSvrInfo = m_CommDl.m_strGamePath + m_CommDl.m_strInfoFile;
		boolean bResult = true;
		// Counts the version line plus each file line handled, so the table built at the end holds
		// nCnt - 1 entries.
		int nCnt = 0;
		BufferedReader in = null;
		
		try {
			InetAddress svrAddr = InetAddress.getByName(CommonDL.SVR_INFO);
			so  =  new Socket(svrAddr, mPort);
	        so.setSoTimeout(TIME_OUT);
			bis = new BufferedInputStream(so.getInputStream());
			bos = new BufferedOutputStream(so.getOutputStream());
			
			// 기존 임시 파일 제거
			m_CommDl.removeFile(strTmpInfo);
			
			// info_tmp.dat 다운로드
			send_data(strSvrInfo.getBytes());
			if(recv_data(strTmpInfo)) {
				// info_tmp.dat 파싱
				in = new BufferedReader(new FileReader(strTmpInfo));
				String s = "";

				while((s = in.readLine()) != null) {
					if(nCnt == 0) {
						if(m_CommDl.m_strVersion != null) {
							// The received first line is used as a regular expression against the
							// stored version. On a match with no forced download, the temporary
							// list is deleted and parsing stops with nCnt at 0, so no list is
							// swapped in later.
							if( (m_CommDl.m_strVersion.matches(s) == true) && (m_CommDl.m_bMustDownload != true) ) {
								// 모든 다운로드 정상이면...
								m_CommDl.removeFile(strTmpInfo);
								break;
							}
						}
					} else {
						// A line shorter than four characters ends the list.
						if(s.length() < 4)
							break;

						int n = s.indexOf(m_CommDl.m_strGameCode);
						
						if(n == -1) {
							StringTokenizer stk = new StringTokenizer(s, ",", false);
							if(stk.hasMoreTokens() == false) {
								bResult = false;
								break;
							}
							// Only the first comma-separated field is used as the file name; for
							// example "img/a.png,123" yields "a.png" once the path is cut below.
							String strFile = stk.nextToken();

							int k = strFile.lastIndexOf("/");
							if(k != -1) {
								strFile = strFile.substring(k + 1);	// 경로를 제외한 파일명만 추출
							}

							String strOrgName = m_CommDl.m_strWritePath + strFile;
							String strTmpName = m_CommDl.m_strWritePath + strFile + CommonDL.IMG_TMPNAME;
							
							// 이미 존재하는 파일이면 패스~
							boolean bExist = m_CommDl.existFile(m_CommDl.m_strWritePath+strFile);
							if(bExist == false) {
								// 기존 임시 파일 제거
								m_CommDl.removeFile(strTmpName);
								// 파일 다운로드
								send_data((m_CommDl.m_strGamePath+strFile).getBytes());
								// Each file goes to a temporary name first, so an interrupted
								// transfer never leaves a partial file under the real name, which
								// the existence check above would then skip.
								if(recv_data(strTmpName)) {
									// 임시파일 -> 원래 파일명으로 변경
									bExist = m_CommDl.renameFile(strTmpName, strOrgName);
									if(bExist == false) {
										m_CommDl.removeFile(strTmpName); // 기존 임시 파일 제거
										bResult = false;
										break;
									}
								} else {
									m_CommDl.removeFile(strTmpName); // 기존 임시 파일 제거
									bResult = false;
									break;
								}
							}
						} else {
							// 게임 코드가 포함된 줄은 개수에 포함하지 않음
							continue;
						}
					}
					nCnt++;
				}
			} else {
				// 기존 임시 파일 제거
				m_CommDl.removeFile(strTmpInfo);
				bResult = false;
			}
			// Streams are set to null after closing so the cleanup blocks below do not close them
			// again.
			bis.close();
			bis = null;
			bos.close();
			bos = null;
			so.close();
			so = null;
		} catch(Exception e) {
			bResult = false;
            try {
    			if(bis != null)
					bis.close();
	            bis = null;
			} catch(Exception ignored) {
			}
            try {
	            if(bos != null)
	            	bos.close();
	            bos = null;
            } catch(Exception ignored) {
            }
            try {
	            if(so != null)
	            	so.close();
	            so = null;
            } catch(Exception ignored) {
            }
		} finally {
            try {
	            // The list reader is closed only here, on both the normal and the failed path.
	            if(in != null)
	            	in.close();
            } catch(Exception ignored) {
            }
            try {
	            if(bis != null)
	            	bis.close();
	            bis = null;
			} catch(Exception ignored) {
			}
            try {
	            if(bos != null)
	            	bos.close();
	            bos = null;
            } catch(Exception ignored) {
            }
            try {
	            if(so != null)
	            	so.close();
	            so = null;
            } catch(Exception ignored) {
            }
		}
		
		// info.dat 임시 -> 정규 info.dat 이름으로 변경
		// Without a new list (same version, or the download failed) the saved one stays.
		boolean bExist = false;
		if(m_CommDl.existFile(strTmpInfo)) {
			m_CommDl.removeFile(strOrgInfo);
			bExist = m_CommDl.renameFile(strTmpInfo, strOrgInfo);
		}
		if(bExist == true) {
			// The count and the array are replaced together while holding this thread object's
			// lock.
			synchronized (this) {
				if(bResult == true) {
					// With nCnt of 4 (the version line and three files), three DLInfo slots are
					// created and filled by insertInfoData; if that fails the table is cleared
					// instead.
					m_CommDl.m_dlCnt = nCnt - 1;
					m_CommDl.m_dlInfo = new DLInfo[nCnt-1];
					for(int j=0 ; j<(nCnt-1) ; j++) {
						m_CommDl.m_dlInfo[j] = new DLInfo();
					}
					// 다운로드 정보 정리
					bResult = m_CommDl.insertInfoData(strOrgInfo, nCnt-1);
					if(bResult != true) {
						m_CommDl.m_dlCnt = 0;
						m_CommDl.m_dlInfo = null;
					}
				} else {
					m_CommDl.m_dlCnt = 0;
					m_CommDl.m_dlInfo = null;
				}
			}
			
			// 받은 정보 다운로드 시간 영구 자체파일에 기록
			byte[] data = m_CommDl.m_strNow.getBytes();
			// The time is written only when a new list was put in place.
			bResult = m_CommDl.file_write(m_CommDl.m_strWritePath + CommonDL.CON_TIMEFILE, data, 0, data.length, false);
		}
	}

	public void send_data(byte[] buf) throws Exception {
		// For example, a 10-byte path becomes a 14-byte frame starting 00 00 00 0A.
		int nLen = buf.length + 4;
		byte byData[] = new byte[nLen];
		
		System.arraycopy(con_tobyte(buf.length), 0, byData, 0, 4);
		System.arraycopy(buf, 0, byData, 4, buf.length);
		bos.write(byData, 0, byData.length);
		bos.flush();
	}

	// 파일 하나를 받는다.
	public boolean recv_data(String p_strFilename) throws Exception {
		boolean bResult = true;
		byte[] byLen = new byte[4];
		byte[] byData = new byte[RCV_BUFF_LEN];
		int bt = 0;
		
		// 사이즈 읽기
		bt = bis.read();
        if(bt == -1)
        	throw new Exception();
		byLen[0] = (byte) bt;
		bt = bis.read();
        if(bt == -1)
        	throw new Exception();
		byLen[1] = (byte) bt;
		bt = bis.read();
        if(bt == -1)
        	throw new Exception();
		byLen[2] = (byte) bt;
		bt = bis.read();
        if(bt == -1)
        	throw new Exception();
		byLen[3] = (byte) bt;
		int nFileSize = con_makeint(byLen[0], byLen[1], byLen[2], byLen[3]);
		// A zero or negative size returns false before anything is written.
		if(nFileSize <= 0)
			return false;
		
		int nRead = 0;
		int nWrite = 0;
		int nOffset = 0;
		int nPrevOffset = 0;
		int nLeft = nFileSize;
		while(nLeft > 0) {
			// Reads are limited by the free buffer space, not by nLeft, so a reply with extra
			// bytes can overshoot; nLeft below zero then fails the transfer.
			nRead = bis.read(byData, nOffset, RCV_BUFF_LEN-nOffset);
			if(nRead <= 0)
				break;
			
			nPrevOffset = nOffset;

            // 읽은 총 크기 계산
			nWrite += nRead;
			
			nOffset += nRead;
			nLeft -= nRead;
			if( ((RCV_BUFF_LEN - nOffset) < 0) || (nLeft < 0) ) {
				bResult = false;
				break;
			}
			// When the buffer is full, the next read starts again at index 0, while the chunk just
			// read is still written from nPrevOffset below. For a 15000-byte file, a 10240-byte
			// read wraps the offset and a following 4760-byte read completes it.
			if( (RCV_BUFF_LEN - nOffset) == 0 ) {
				nOffset = 0;
			}

			// 읽은 데이터를 파일에 쓰기
            if(m_CommDl.file_write(p_strFilename, byData, nPrevOffset, nRead, true) == false)
            	return false;
		}
		if(bResult == true) {
			// A stream that ends early breaks the loop above; the byte total then differs from the
			// size and the result is false.
			if(nWrite != nFileSize)
				bResult = false;
		}
		return bResult;
	}

	final byte[] con_tobyte(int n) {
		byte[] b = new byte[4];

		// Big-endian order, so 300 becomes 00 00 01 2C.
		b[0] = (byte) ((n & 0xff000000) >>> 24);
		b[1] = (byte) ((n & 0xff0000) >>> 16);
		b[2] = (byte) ((n & 0xff00) >>> 8);
		b[3] = (byte) (n & 0xff);
		return b;
	}

	final int con_makeint(byte b1, byte b2, byte b3, byte b4) {
		// Masking stops sign extension, so a byte 0x80 counts as 128, not -128.
		int n1 = b1 & 0xff;
		int n2 = b2 & 0xff;
		int n3 = b3 & 0xff;
		int n4 = b4 & 0xff;

		return (n1 << 24 | n2 << 16 | n3 << 8 | n4);
	}
}
