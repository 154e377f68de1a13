/*
 * Serves remote media through a local HTTP server so each URL is downloaded once into a cache file
 * and then streamed from disk. The constructor binds a loopback socket and starts a daemon thread
 * that accepts connections and hands each one to its own daemon worker running serve. A player is
 * given the address from getProxyUrl, whose path carries the whole encoded remote URL. serve
 * parses the request and Range header, then calls cachedFile, which blocks until the complete file
 * exists. It then writes the status and headers and copies the requested byte span from the file.
 */
package com.galdarix.sgj.videocache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Plays remote audio and video from a local cache: a small HTTP server on 127.0.0.1 that fetches
 * each remote URL once into a cache file and then serves that file (with byte ranges, as media
 * players ask for them).
 */
public class HttpProxyCacheServer {
	private final File mCacheDir;
	private final ServerSocket mServerSocket;

	public HttpProxyCacheServer(Context context) {
		mCacheDir = new File(context.getCacheDir(), "video-cache");
		try {
			mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the media cache proxy", e);
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = mServerSocket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "media-cache-proxy");
						// Daemon threads do not keep the process alive on their own.
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// Any IOException from accept ends the accept loop, and no more
						// connections are served.
						return;
					}
				}
			}
		}, "media-cache-proxy-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The local address that serves the url from the cache. */
	public String getProxyUrl(String url) {
		try {
			return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String requestLine = in.readLine();
			long from = 0;
			long to = -1;
			boolean ranged = false;
			// Headers end at the first empty line. Only Range is used: "bytes=100-199" gives from
			// 100 and to 199, and "bytes=100-" leaves to at -1.
			for (String line; (line = in.readLine()) != null && line.length() > 0;) {
				String lower = line.toLowerCase(Locale.US);
				if (lower.startsWith("range:") && lower.contains("bytes=")) {
					String[] range = lower.substring(lower.indexOf("bytes=") + 6).trim().split("-", 2);
					ranged = true;
					from = range[0].isEmpty() ? 0 : Long.parseLong(range[0]);
					to = range.length > 1 && !range[1].isEmpty() ? Long.parseLong(range[1]) : -1;
				}
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			// This call blocks until the whole remote file is cached. A missing path, or a failed
			// download, is answered with 502.
			File file = parts.length > 1 ? cachedFile(URLDecoder.decode(parts[1].substring(1), "UTF-8")) : null;
			if (file == null) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				return;
			}
			long length = file.length();
			// An open or too-large end is clamped to the last byte. With a 1000-byte file and no
			// Range, to becomes 999 and Content-Length is 1000.
			if (to < 0 || to >= length) {
				to = length - 1;
			}
			// For an empty file, to is -1 and from is 0, so the length check skips 416 and a
			// zero-length body is sent.
			if (from > to && length > 0) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				return;
			}
			String type = URLConnection.guessContentTypeFromName(parts[1]);
			StringBuilder head = new StringBuilder(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
			head.append("Accept-Ranges: bytes\r\n");
			if (ranged) {
				head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
			}
			head.append("Content-Length: ").append(to - from + 1).append("\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes("UTF-8"));
			// A HEAD request gets the headers only.
			if (!"HEAD".equals(parts[0])) {
				RandomAccessFile data = new RandomAccessFile(file, "r");
				try {
					data.seek(from);
					byte[] buffer = new byte[8192];
					// Each read asks for at most the bytes still owed. The loop stops early if the
					// file ends first.
					for (long left = to - from + 1; left > 0;) {
						int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
						left -= n;
					}
				} finally {
					data.close();
				}
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The cache file of the url, fetched on first use; null when it cannot be fetched. */
	private synchronized File cachedFile(String url) {
		// synchronized makes downloads run one at a time. A second request for the same URL waits,
		// then finds the finished file here.
		File file = new File(mCacheDir, md5(url));
		if (file.exists()) {
			return file;
		}
		mCacheDir.mkdirs();
		// Data is written under a ".download" name and renamed only when complete, so the exists
		// check above never returns a partial file.
		File part = new File(mCacheDir, file.getName() + ".download");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200 yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			// A failed rename yields null, and the next request downloads again.
			return part.renameTo(file) ? file : null;
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is removed so that a later request starts over.
			part.delete();
			return null;
		}
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// The signum of 1 keeps the digest positive, and %032x zero-pads it to 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
