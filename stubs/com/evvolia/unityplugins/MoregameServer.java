/*
 * Replacement for the more-games file server, which can't be reached here: it serves the files of one
 * folder on loopback, port CommonDL.SVR_PORT, in the protocol that netThread speaks. A request is a
 * 4-byte big-endian length and a path such as /board/info_gooen.dat; the answer is a 4-byte big-endian
 * length and the file's bytes, length 0 when there is no such file. A connection takes requests until
 * the client closes it.
 */
package com.evvolia.unityplugins;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class MoregameServer extends Thread {
	private final File mRoot;
	private final ServerSocket mServer;

	public MoregameServer(File root) throws IOException {
		mRoot = root;
		mServer = new ServerSocket(CommonDL.SVR_PORT, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public void run() {
		while (!mServer.isClosed()) {
			try (Socket so = mServer.accept()) {
				serve(new DataInputStream(new BufferedInputStream(so.getInputStream())),
						new DataOutputStream(new BufferedOutputStream(so.getOutputStream())));
			} catch (IOException e) {
			}
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException {
		while (true) {
			byte[] path;
			try {
				path = new byte[in.readInt()];
			} catch (EOFException e) {
				return;
			}
			in.readFully(path);
			File file = new File(mRoot, new String(path, "UTF-8"));
			byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	public void close() throws IOException {
		mServer.close();
	}
}
