/*
 * Opens one TCP connection to the host on the port that RouterRequests supplies, sends the request
 * built for that host, and collects every byte returned until end of stream, a read timeout or an
 * I/O error. The collected text is then posted to the handler as message 99, and it is empty if
 * nothing arrived.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.common.DataCodec;
import com.tm.v.d.router.RouterRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketFetchTask extends BaseTask
{

	/**
	 * the message handler for handling result messages
	 */
	private final Handler	handler;

	/**
	 * the host to be probed
	 */
	private final String	host;

	/**
	 * determines if the task is still running or has been interrupted
	 */
	private boolean			isRunning	= true;

	public SocketFetchTask(Handler handler, String host)
	{
		this.handler = handler;
		this.host = host;
	}

	@Override
	public void run()
	{
		int port = RouterRequests.getUpnpPort();
		String request = RouterRequests.buildUpnpRequest(host);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// The body runs at most once, because every path sets isRunning to false. If interrupt is
		// called before run, the attempt is skipped and an empty response is still posted.
		while(isRunning)
		{
			Socket socket = new Socket();
			InputStream is = null;
			OutputStream os = null;
			try
			{
				// With a 1000 ms read timeout, a silent peer makes read throw an IOException. That
				// ends the exchange, and whatever bytes arrived so far are kept.
				socket.setSoTimeout(1000);
				socket.connect(new InetSocketAddress(host, port), 1000);
				socket.setReceiveBufferSize(8192);
				socket.setKeepAlive(false);

				is = socket.getInputStream();
				os = socket.getOutputStream();
				os.write(request.getBytes());
				os.flush();

				byte[] buff = new byte[1024];
				int n = is.read(buff);
				// read returns -1 at end of stream, which ends the loop normally.
				while(n > 0)
				{
					output.write(buff, 0, n);
					n = is.read(buff);
				}
				isRunning = false;
			}
			catch(IOException e)
			{
				isRunning = false;
			}
			finally
			{
				DataCodec.closeQuietly(is);
				DataCodec.closeQuietly(os);
				try
				{
					socket.close();
				}
				catch(IOException ignore)
				{
				}
			}
			isRunning = false;
		}
		// Converts the bytes using the platform default charset.
		String response = output.toString();
		DataCodec.closeQuietly(output);
		handler.obtainMessage(99, response).sendToTarget();
	}

	/**
	 * Interrupts the currently running job
	 * 
	 * @see BaseTask#interrupt()
	 */
	@Override
	public void interrupt()
	{
		isRunning = false;
	}

}
