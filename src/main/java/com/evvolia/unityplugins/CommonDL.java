/*
 * Keeps a per-market list of promotion entries, each a local image file name and a link, for a
 * plugin to read. More_ConnectDLSvr picks a list file and folder from the market and category
 * codes, finds a writable directory, then loads the cached list into m_dlInfo in shuffled order
 * when a date marker exists and every listed image is already on disk. A netThread is started to
 * fetch from the server when the cache is absent or incomplete, and on about three of ten calls
 * when the cached list's date differs from today. All results live in instance fields of one
 * shared static instance.
 */
package com.evvolia.unityplugins;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class CommonDL 
{
    /**
     * Market codes accepted by More_ConnectDLSvr; each one selects one of the cached list files
     * below.
     */
    static final int M_SKT = 1;
    static final int M_KT = 2;
    static final int M_LGU = 3;
    static final int M_GOO_KR = 4;
    static final int M_GOO_EN = 5;
    static final int M_GOO_JP = 6;
    static final int M_GOO_CN = 7;
    
    /**
     * Category codes for the second argument of More_ConnectDLSvr; each one selects a folder
     * string for m_strGamePath.
     */
    static final int M_BOARD = 1;
    static final int M_GAMBLE = 2;
    static final int M_ETC = 3;
    
    // The system property onepunch.moregames.server points the list download at another server.
    static final String SVR_INFO = System.getProperty("onepunch.moregames.server", "203.0.113.10");
    /**
     * Port handed to netThread when a refresh is started.
     */
    static final int SVR_PORT = 12500;
    static final int SVR_PORT_TEST = 12510;
        
    static final String IMG_TMPNAME = "_1";
    
    static final String TMP_INFOFILE = "info_tmp.dat";
    static final String GEN_INFOFILE = "info_gooen.dat";    // Google English
    static final String GKR_INFOFILE = "info_gookr.dat";    // Google Korean
    static final String GJP_INFOFILE = "info_goojp.dat";    // Google Japan
    static final String GCN_INFOFILE = "info_goocn.dat";    // Google China
    static final String SKT_INFOFILE = "info_sk.dat";       // SKT
    static final String KT_INFOFILE = "info_kt.dat";        // KT
    static final String LGU_INFOFILE = "info_lg.dat";       // LGT    
    /**
     * Date marker file: date_read only needs eight readable bytes from it, and More_ConnectDLSvr
     * rewrites it with today's date when it skips a refresh.
     */
    static final String CON_TIMEFILE = "contime.dat";
    
    static final String BOARD_PATH = "/board/";
    static final String GAMBLE_PATH = "/gamble/";
    static final String ETC_PATH = "/etc/";

    /**
     * Any list line containing this code is skipped by both getLineCount and insertInfoData.
     */
    public String m_strGameCode = null;
    public String m_strInfoFile = null;
    /**
     * Today's date as yyyyMMdd, compared with m_strVersion, which getLineCount takes from the list
     * file's first line.
     */
    public String m_strNow = null;
    public String m_strGamePath = null;
    public String m_strVersion = null;
    /**
     * Directory ending in '/' where list, marker and image files are read and written; null when
     * no app directory could be obtained.
     */
    public String m_strWritePath = null;
    /**
     * Entries loaded from the cached list in random order, sized by m_dlCnt; set back to null when
     * a listed image is missing.
     */
    public DLInfo[] m_dlInfo = null;
    public int m_dlCnt = 0;
    /**
     * Single shared instance; the context given on its creation is kept until More_CloseDLSvr
     * clears it.
     */
    private static CommonDL m_instance = null;   
    Context m_context = null;   
    /**
     * Set when the cached list names an image that is not on disk, so the list must be fetched
     * again.
     */
    public boolean m_bMustDownload = false;
    
    public CommonDL(Context context) {
        m_strWritePath = null;
        m_context = context;		
    }
    
    /**
     * Returns the shared instance, creating it on the first call; a context passed on later calls
     * is ignored.
     */
    public static CommonDL More_GetInstance(Context context) {
        if(m_instance == null) {
            m_instance = new CommonDL(context);
        }
        return m_instance;
    }

    /**
     * Drops the shared instance so the next More_GetInstance builds a new one with empty state.
     */
    public static void More_CloseDLSvr() {
        m_instance = null;
    }

    /**
     * Resets per-call state, then decides whether the cached list can be used or a server fetch
     * must start; an unknown market or category code returns before any file access.
     */
    public void More_ConnectDLSvr(int p_nPlatform, int p_nType, String p_strGameCode)
    {
        netThread netth;
        boolean bThreadCall;
        
        m_strWritePath = null;
        m_strVersion = null;
        m_strGameCode = p_strGameCode;
        m_dlCnt = 0;
        m_bMustDownload = false;
        
        if(p_nPlatform == M_SKT) {
            m_strInfoFile = SKT_INFOFILE;
        } else if(p_nPlatform == M_KT) {
            m_strInfoFile = KT_INFOFILE;
        } else if(p_nPlatform == M_LGU) {
            m_strInfoFile = LGU_INFOFILE;
        } else if(p_nPlatform == M_GOO_KR) {
            m_strInfoFile = GKR_INFOFILE;
        } else if(p_nPlatform == M_GOO_EN) {
            m_strInfoFile = GEN_INFOFILE;
        } else if(p_nPlatform == M_GOO_JP) {
            m_strInfoFile = GJP_INFOFILE;
        } else if(p_nPlatform == M_GOO_CN) {
            m_strInfoFile = GCN_INFOFILE;
        } else
            return;
        
        if(p_nType == M_BOARD) {
            m_strGamePath = BOARD_PATH;
        } else if(p_nType == M_GAMBLE) {
            m_strGamePath = GAMBLE_PATH;
        } else if(p_nType == M_ETC) {
            m_strGamePath = ETC_PATH;
        } else
            return;
               
        // getWritablePath fills m_strWritePath; when neither directory can be obtained, nothing
        // else runs.
        getWritablePath();
        if(m_strWritePath != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            // yyyyMMdd always gives eight digits, the same length date_read expects from the
            // marker file.
            m_strNow = dateFormat.format(new Date(System.currentTimeMillis()));
            
            bThreadCall = false;
            // Without a readable date marker the cache is treated as absent and a fetch is
            // started.
            if(date_read() == true) {   
                // Besides counting entries, getLineCount sets m_strVersion from the list's first
                // line.
                m_dlCnt = getLineCount(m_strWritePath + m_strInfoFile);
                if(m_dlCnt > 0) {
                    m_dlInfo = new DLInfo[m_dlCnt];
                    for(int i=0; i<m_dlCnt; i++)
                        m_dlInfo[i] = new DLInfo();
                    // insertInfoData fails when a listed image file is missing or a line lacks a
                    // file and link separated by a comma.
                    if(insertInfoData(m_strWritePath + m_strInfoFile, m_dlCnt) != true) {
                        bThreadCall = true;
                        // !!! 파일디렉토리 없어서 더이상 진행할 수 없는 상황임
                        m_bMustDownload = true;
                        m_dlInfo = null;
                    } else if(m_strVersion != null && m_strVersion.matches(m_strNow) != true) {
                        bThreadCall = false;
                                            
                        // 10번에 3번은 강제로 정보 업데이트
                        Random rand = new Random(System.currentTimeMillis());
                        // Values 0, 1 and 2 out of 0..9 start a refresh, so about 3 in 10 stale
                        // calls fetch; the rest stamp today's date into the marker file.
                        if(Math.abs(rand.nextInt()) % 10 < 3) {
                            bThreadCall = true;                            
                        } else {
                            byte[] data = m_strNow.getBytes();
                            file_write(m_strWritePath + CON_TIMEFILE, data, 0, data.length, false);
                        }
                    }
                } else
                    bThreadCall = true;
            } else
                bThreadCall = true;
            
            // The started thread receives this instance and the main port.
            if(bThreadCall == true) {
                // 서버에 정보 획득
                netth = new netThread(this, SVR_PORT);
                
                netth.start();
            }
        }
        return;
    }

    /**
     * Synchronized accessor for the loaded entries; returns null until a cached list has been
     * loaded.
     */
    public synchronized DLInfo[] More_GetDLInfo()
    {
        return m_dlInfo;
    }

    // ============================================================
    // Support Function
    // ============================================================
    void getWritablePath()
    {
        try
        {
            // Create a path where we will place our private file on external
            // storage.
            File file = m_context.getExternalFilesDir(null);
            m_strWritePath = file.getPath() + "/";
        }
        catch (Exception e)
        {
            m_strWritePath = null;
        }
        
        if(m_strWritePath == null)
        {
            try
            {
                m_strWritePath = m_context.getFilesDir().getPath() + "/";            
            }
            catch (Exception e)
            {
                m_strWritePath = null;
            }
        }
    }
    
    boolean existFile(String p_strFile) {
        File file = new File(p_strFile);        
        return file.exists();
    }
    
    boolean removeFile(String p_strFile) {
        File file = new File(p_strFile);        
        return file.delete();
    }
    
    /**
     * Returns false both when renameTo fails and when it throws.
     */
    boolean renameFile(String p_strOrgFile, String p_strDstFile) {
        boolean bResult = false;
        
        try {
            File orgFile = new File(p_strOrgFile);
            File dstFile = new File(p_strDstFile);

            bResult = orgFile.renameTo(dstFile);
        } catch(Exception e) {
        }
            
        return bResult;
    }

    /**
     * Reports whether the date marker exists and yields eight bytes; their content is not checked.
     * With a shorter file, read keeps returning -1 until off turns negative and the next read
     * throws, so the result is false.
     */
    boolean date_read()
    {
        FileInputStream fis = null;
        File file = new File(m_strWritePath + CON_TIMEFILE);
        byte[] data = new byte[8];
        int nRd;
        int off = 0;

        boolean bResult = true;
        try {
            fis = new FileInputStream(file);  
            do
            {
                nRd = fis.read(data, off, (8 - off));
                off += nRd;
            } while(off < 8);
        } catch(Exception e) {
            bResult = false;
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                } 
            }
        }

        return bResult;
    }

    /**
     * Creates the parent directory if it is missing, then writes p_nLen bytes from p_nOff,
     * appending or truncating; any I/O error gives false.
     */
    boolean file_write(String p_strFile, byte[] p_data, int p_nOff, int p_nLen, boolean p_bAppend)
    {
        File file = new File(p_strFile);
        
        String splitPath = file.getParent();
        File tmp = new File(splitPath);
        if(tmp.isDirectory() != true)
            tmp.mkdirs();
        
        FileOutputStream fos = null;
        boolean bResult = true;
        try {            
            if(p_bAppend == true)
                fos = new FileOutputStream(p_strFile, true);
            else
                fos = new FileOutputStream(p_strFile, false);
         
            fos.write(p_data, p_nOff, p_nLen);
        } catch(Exception e) {
            bResult = false;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                } 
            }
        }
        
        return bResult;
    }

    /**
     * Reading stops at end of file or at the first line shorter than four characters, lines
     * containing m_strGameCode are not counted, and one is subtracted for the header. E.g. a
     * header plus three entries, one naming this game, gives 3 - 1 = 2; an empty or unreadable
     * file gives -1.
     */
    int getLineCount(String p_strFile) {
        int nCnt = 0;
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(p_strFile));

            String strRead;

            while(true) {
                strRead = in.readLine();
                if(strRead == null)
                    break;
                if(strRead.length() < 4)
                    break;

                // The version comes from whichever line is read while the count is still zero,
                // normally the header.
                if(nCnt == 0)
                {
                    m_strVersion = strRead;
                }

                if(strRead.indexOf(m_strGameCode) == -1)
                    nCnt++;
            } ;

        } catch(Exception e) {
            nCnt = 0;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                } 
            }
        }

        return (nCnt - 1);
    }

    /**
     * Fills m_dlInfo, which must already hold p_nCnt objects, from the list file in shuffled
     * positions; returns false when a line is malformed, its image is not in m_strWritePath, or
     * reading fails.
     */
    public boolean insertInfoData(String p_strFile, int p_nCnt) {
        boolean bResult;
        int[] tmp = new int[p_nCnt];
        int[] rnd = new int[p_nCnt];

        bResult = true;

        Random rand = new Random(System.currentTimeMillis());

        for(int i=0; i<p_nCnt; i++)
            tmp[i] = i;

        // Builds a random permutation by drawing from the remaining indexes and closing the gap.
        // E.g. with 3 entries and draws k = 1, 0, 0, tmp goes 0,1,2 to 0,2,2 to 2,2,2 and rnd
        // becomes 1, 0, 2.
        for(int i=0; i<p_nCnt; i++) {
            int k = Math.abs(rand.nextInt()) % (p_nCnt - i);
            rnd[i] = tmp[k];
            for(int j=k; j<p_nCnt-1; j++)
                tmp[j] = tmp[j+1];
        }

        BufferedReader in = null;

        // i counts the header line plus stored entries, so the n-th stored entry goes to slot
        // rnd[n-1].
        int i = 0;
        try {
            in = new BufferedReader(new FileReader(p_strFile));

            String strRead;

            while(true) {
                strRead = in.readLine();
                if(strRead == null)
                    break;
                // Skips the header line, which holds the version.
                if(i <= 0) {
                    i++;
                    continue;
                }
                if(strRead.length() < 4)
                    break;

                // Lines naming this game are skipped without using a slot, matching how
                // getLineCount counted them.
                if(strRead.indexOf(m_strGameCode) == -1) {
                    StringTokenizer stk;
                    stk = new StringTokenizer(strRead, ",", false);
                    if (stk.hasMoreTokens() == true) {
                        String strFile;
                        String strUrl;
                        int nFdx;

                        strFile = stk.nextToken();

                        // Only the name after the last '/' is kept, because images are looked up
                        // directly in m_strWritePath; e.g. 'img/a.png' becomes 'a.png'.
                        nFdx = strFile.lastIndexOf("/");
                        if(nFdx != -1)
                            strFile = strFile.substring(nFdx+1);

                        if(stk.hasMoreTokens() == true) {
                            strUrl = stk.nextToken();

                            if(existFile(m_strWritePath + strFile) == true)
                            {
                                m_dlInfo[rnd[i-1]].strFile = strFile;
                                m_dlInfo[rnd[i-1]].szUrl = strUrl;
                                i++;
                            } else {
                                bResult = false;
                                break;
                            }

                        } else {
                            bResult = false;
                            break;
                        }
                    } else {
                        bResult = false;
                        break;
                    }
                }
            } ;

        } catch(Exception e) {
            bResult = false;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                } 
            }
        }

        return bResult;
    }
}
