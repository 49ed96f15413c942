/*
 * Performs one request to the server on a background thread while a progress screen is shown. The
 * constructor serialises client capabilities and PicoRSS.settings into an in-memory buffer; any
 * further write calls must come before run, which POSTs that buffer. run then stores a new session
 * id and either keeps the HTTP stream open (binary mode) or reads the whole body into memory under
 * a gauge. On success the ResultListener's onResult runs and reads the reply through the read
 * methods, which update the traffic counters and can mirror each value into a recording buffer. On
 * failure an error form is shown instead.
 */
package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Ticker;

import com.weldatec.a.PlatformBridge;

final class RequestThread extends Thread implements CommandListener {
	private PlatformBridge handler;

	/**
	 * Sent as a single byte in the request header.
	 */
	private byte flags;

	/**
	 * The screen that was current at construction. Cancel and OK return to it.
	 */
	private Displayable previousScreen;

	/**
	 * Set only in run's catch block. It decides whether the finally block drops the connection and
	 * whether the error form or the callback follows.
	 */
	private boolean failed;

	private ResultListener callback;

	private Display display;

	private Form statusForm = null;

	private Form readingForm = null;

	private Gauge contactGauge = null;

	private Gauge readGauge = null;

	private ByteArrayOutputStream requestBuffer = null;

	private DataOutputStream requestStream = null;

	/**
	 * Holds the request bytes first, then the raw reply body until it is wrapped in
	 * responseStream.
	 */
	private byte[] payload = null;

	/**
	 * In binary mode this is the live HTTP input; otherwise it wraps the in-memory body.
	 */
	private DataInputStream responseStream = null;

	private byte requestCode;

	private Vector items;

	private boolean recording;

	/**
	 * Layout: the request code byte, 64 bytes of value 32, the message text (UTF), the manual
	 * flag, then every value the read methods return.
	 */
	private ByteArrayOutputStream recordBuffer = null;

	private DataOutputStream recordStream = null;
	
	private boolean binary;
	
	private boolean cacheable;

	private HttpConnection connection = null;

	private OutputStream outputStream = null;

	private InputStream inputStream = null;

	/**
	 * As in the other write methods, an exception is swallowed, so a failed write silently leaves
	 * the field out of the request.
	 */
	private void writeByte(byte b) {
		try{
			requestStream.writeByte(b);
		} catch(Exception exception){
		}
	}

	RequestThread(Display display, ResultListener callback,
			byte requestCode, boolean binary_mode, boolean cacheable, byte flags,
			boolean add_to_cache, String messageText, boolean manual_request, String operationName) {
		this.cacheable = cacheable;
		this.flags = flags;
		this.handler = null;
		this.failed = false;
		this.items = null;
		this.binary = binary_mode;
		this.display = display;
		this.callback = callback;
		this.requestBuffer = new ByteArrayOutputStream();
		this.requestStream = new DataOutputStream(requestBuffer);
		this.responseStream = null;
		this.requestCode = requestCode;
		this.recording = add_to_cache;
		// only replies to these request codes are recorded
		if(recording
				&& requestCode != 4
				&& requestCode != 5
				&& requestCode != 10
				&& requestCode != 18
				&& requestCode != 32)
			recording = false;
		if(recording){
			this.recordBuffer = new ByteArrayOutputStream();
			this.recordStream = new DataOutputStream(recordBuffer);
			try{
				recordStream.writeByte(requestCode);
				for(int counter = 0; counter < 64; counter++)
					recordStream.writeByte(32);
				if(messageText == null)
					messageText = "";
				recordStream.writeUTF(messageText);
				recordStream.writeBoolean(manual_request);
			} catch(Exception e){
				// If the header cannot be written, replies are not recorded, but the partly
				// written recordBuffer is kept.
				this.recording = false;
			}
		}
		this.previousScreen = this.display.getCurrent(); // save current
		this.statusForm = PicoRSS.createForm("Progress");
		contactGauge = new Gauge("Contacting server", false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING);
		statusForm.append(contactGauge);
		if(operationName == null){
			// not autoload
			statusForm.addCommand(PicoRSS.cancelCommand);
			statusForm.setCommandListener(this);
		} else {
			// this is a background operation, show user something is working...
			statusForm.setTicker(new Ticker(operationName));
		}
		// For "Load More..." the current screen stays in view with a ticker instead of the status
		// form.
		if("Load More...".equals(operationName)){
			previousScreen.setTicker(new Ticker(operationName));
		} else {
			this.display.setCurrent(statusForm);
		}
		// The order of these writes is the request's wire format, so reordering or removing one
		// changes what the server receives.
		writeInt(22);
		writeInt(1);
		writeInt(40);
		writeString(PicoRSS.settings.sessionId);
		writeInt(PicoRSS.canvasWidth);
		writeInt(PicoRSS.canvasHeight);
		writeBoolean(PicoRSS.hasPointerEvents);
		writeBoolean(PicoRSS.hasPointerMotionEvents);
		writeBoolean(PicoRSS.hasRepeatEvents);
		writeBoolean(display.isColor());
		writeInt(display.numColors());
		writeInt(statusForm.getWidth());
		writeInt(statusForm.getHeight());
		writeInt(PicoRSS.settings.offset);
		writeBoolean(PicoRSS.settings.gifSupported);
		writeBoolean(PicoRSS.settings.jpegSupported);
		writeBoolean(this.cacheable);
		writeByte(this.flags);
		writeByte(this.requestCode);
		if(PicoRSS.settings.contentTypes == null || PicoRSS.settings.contentTypes.length == 0)
			writeInt(0);
		else {
			writeInt(PicoRSS.settings.contentTypes.length);
			for(int x = 0; x < PicoRSS.settings.contentTypes.length; x++) {
				String url = PicoRSS.settings.contentTypes[x];
				if(url == null || url.length() == 0)
					url = "";
				writeString(url);
			}
		}
		writeBoolean(PicoRSS.settings.identifyAsFirefox);
		writeBoolean(PicoRSS.settings.cookiesEnabled);
		writeByte(PicoRSS.deviceType);
		writeBoolean(PicoRSS.settings.fullScreen);
		writeBoolean(PicoRSS.settings.saveFormData);
		// These five flags report only whether each cached list exists (non-null), not its
		// contents.
		writeBoolean(PicoRSS.cachedFeeds != null);
		writeBoolean(PicoRSS.cachedCategories != null);
		writeBoolean(PicoRSS.cachedSearch != null);
		writeBoolean(PicoRSS.cachedFavorites != null);
		writeBoolean(PicoRSS.cachedHome != null);
		writeBoolean(PicoRSS.settings.darkMode);
		writeInt(PicoRSS.settings.refreshMinutes);
		writeBoolean(PicoRSS.settings.showAnimatedGifs);
		writeBoolean(PicoRSS.settings.javaScriptEnabled);
	}

	/**
	 * Reads up to length bytes in 256-byte chunks, updating the counters and the gauge (whose
	 * maximum is length) after each chunk. For example, 600 bytes arrive as 256, 256 and 88. If
	 * the stream ends early the shorter array is returned without error.
	 */
	private byte[] readBodyWithProgress(int length) throws IOException {
		int chunkSize = 256;
		ByteArrayOutputStream responseBody = new ByteArrayOutputStream(Math.min(length, chunkSize));
		byte[] chunk = new byte[chunkSize];
		int received = 0;
		while(received < length){
			int bytesRead;
			if((length - received) < chunkSize)
				bytesRead = inputStream.read(chunk, 0, length - received);
			else
				bytesRead = inputStream.read(chunk, 0, chunkSize);
			if(bytesRead == -1)
				break;
			responseBody.write(chunk, 0, bytesRead);
			PicoRSS.settings.bytesSinceReset += bytesRead;
			received += bytesRead;
			PicoRSS.settings.bytesThisMonth += bytesRead;
			readGauge.setValue(received);
		}
		return responseBody.toByteArray();
	}

	// reads exactly n bytes, growing the buffer only as data arrives
	private static byte[] readExactly(InputStream in, int n) throws IOException {
		if(n < 0)
			throw new IOException("Invalid length");
		// Capping the chunk at 4096 avoids allocating a huge buffer for a large claimed n. When n
		// is 0 the loop is skipped and an empty array is returned; a stream that ends early raises
		// EOFException.
		int chunkSize = Math.min(n, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = n;
		while(remaining > 0){
			int r = in.read(chunk, 0, Math.min(remaining, chunkSize));
			if(r == -1)
				throw new EOFException();
			out.write(chunk, 0, r);
			remaining -= r;
		}
		return out.toByteArray();
	}

	public final void writeBoolean(boolean b) {
		try{
			requestStream.writeBoolean(b);
		} catch(Exception exception){
		}
	}

	/**
	 * Returns null when recording was never started for this request code.
	 */
	public final byte[] getRequestBytes() {
		if(recordBuffer == null) return null;
		return recordBuffer.toByteArray();
	}

	public final void writeString(String str) {
		try{
			requestStream.writeUTF(str);
		} catch(Exception exception){
		}
	}

	public final void writeInt(int w) {
		try{
			requestStream.writeInt(w);
		} catch(Exception exception){
		}
	}

	// closes everything and throws the IOException without declaring it
	private void failConnection() {
		closeStreams(true);
		// The result of sneakyThrow is thrown so the compiler sees that this method never returns
		// normally.
		throw sneakyThrow(new IOException("Connection closed"));
	}

	/**
	 * The counters get the string's character count, not its encoded size. Any read failure closes
	 * everything and propagates an undeclared IOException out of the caller.
	 */
	public final String readString() {
		String str = null;
		try{
			str = responseStream.readUTF();
			int len = str.length();
			if(recording){
				recordStream.writeUTF(str);
			}
			PicoRSS.settings.bytesSinceReset += len;
			PicoRSS.settings.bytesThisMonth += len;
		} catch(Exception e){
			failConnection();
		}
		return str;
	}

	public final int readInt() {
		int n = 0;
		try{
			n = responseStream.readInt();
			if(recording)
				recordStream.writeInt(n);
			PicoRSS.settings.bytesSinceReset += 4;
			PicoRSS.settings.bytesThisMonth += 4;
		} catch(Exception e){
			failConnection();
		}
		return n;
	}

	public final boolean readBoolean() {
		boolean b = false;
		try{
			b = responseStream.readBoolean();
			if(recording)
				recordStream.writeBoolean(b);
			PicoRSS.settings.bytesSinceReset += 1;
			PicoRSS.settings.bytesThisMonth += 1;
		} catch(Exception e){
			failConnection();
		}
		return b;
	}

	/**
	 * readExactly either returns all n bytes or fails, so a truncated reply goes through
	 * failConnection rather than returning a short array.
	 */
	public final byte[] readBytes(int n) {
		byte b[] = null;
		try{
			b = readExactly(responseStream, n);
			PicoRSS.settings.bytesSinceReset += n;
			PicoRSS.settings.bytesThisMonth += n;
			if(recording)
				recordStream.write(b, 0, n);
		} catch(Exception e){
			failConnection();
		}
		return b;
	}

	public final byte readByte() {
		byte b = 0;
		try{
			b = responseStream.readByte();
			PicoRSS.settings.bytesSinceReset += 1;
			PicoRSS.settings.bytesThisMonth += 1;
			if(recording){
				recordStream.writeByte(b);
			}
		} catch(Exception e){
			failConnection();
		}
		return b;
	}

	/**
	 * In binary mode with removeConnection false, only the output side is closed, which keeps
	 * responseStream and the connection open for reads during onResult. In text mode the body is
	 * already in memory, so the input and the connection are always closed.
	 */
	public final void closeStreams(boolean removeConnection) {
		if(outputStream != null){
			try{
				outputStream.close();
			}catch(IOException e){ }
			outputStream = null;
		}
		if(binary){
			if(removeConnection){
				if(responseStream != null){
					try{
						responseStream.close();
					}catch(IOException e){}
					responseStream = null;
				}
				if(connection != null){
					try{
						connection.close();
					}catch(IOException e){}
					connection = null;
				}
			}
		} else{
			if(inputStream != null){
				try{
					inputStream.close();
				}catch(IOException e){}
				inputStream = null;
			}
			if(connection != null){
				try{
					connection.close();
				}catch(IOException e){}
				connection = null;
			}
		}
	}

	public final void run() {
		String message = null;
		try{
			String path = "http://203.0.113.62";
			// portIndex 1 selects port 8080; every other value uses the host's default port.
			switch(PicoRSS.settings.portIndex){
			default:
				break;
			case 1:
				path += ":8080";
				break;
			}
			// a MIDlet property may point the app at another server
			if(PicoRSS.serverUrl != null)
				path = PicoRSS.serverUrl;
			else
				path += "/Pico/";
			connection = (HttpConnection) Connector
					.open(path);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
				"application/octet-stream");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "application/octet-stream");
			outputStream = connection.openDataOutputStream();
			requestStream.flush();
			payload = requestBuffer.toByteArray();
			// The request payload counts toward the traffic counters just as reply bytes do.
			PicoRSS.settings.bytesSinceReset += payload.length;
			PicoRSS.settings.bytesThisMonth += payload.length;
			outputStream.write(payload);
			// The body must be complete before the input side is opened below, which is where the
			// reply and its headers are read.
			outputStream.close();
			outputStream = null;
			if(binary){
				responseStream = connection.openDataInputStream();
				String sessionId = connection
						.getHeaderField("X-PICOSID");
				// A missing or empty header keeps the old session id; a new one is stored and
				// saved at once.
				if(sessionId == null || sessionId.length() == 0){
				} else{
					PicoRSS.settings.sessionId = sessionId;
					PicoRSS.saveSettings();
				}
				inputStream = null;
			} else{
				inputStream = connection.openInputStream();
				String sessionId = connection
						.getHeaderField("X-PICOSID");
				if(sessionId == null || sessionId.length() == 0){
				} else{
					PicoRSS.settings.sessionId = sessionId;
					PicoRSS.saveSettings();
				}
				// getLength gives -1 when the reply has no length, which is rejected, so text mode
				// needs a declared length.
				int length = (int) connection.getLength();
				if(length < 0) {
					throw new IOException("Invalid contentLength from server");
				}
				readingForm = PicoRSS.createForm("Progress");
				readingForm.addCommand(PicoRSS.cancelCommand);
				readingForm.setCommandListener(this);
				readGauge = new Gauge("Reading reply", false, length, 0);
				readingForm.append(readGauge);
				display.setCurrent(readingForm);
				payload = readBodyWithProgress(length);
				if(payload != null){
					ByteArrayInputStream body = new ByteArrayInputStream(
							payload);
					payload = null;
					responseStream = new DataInputStream(body);
				}
			}
		} catch(Throwable e){
			// OutOfMemoryError gets its own message. IO and null-pointer failures share a retry
			// message, SecurityException gets the network-permission text, and other exceptions
			// use their own message. Other Errors leave message null and fall through to the
			// generic text.
			if(e instanceof OutOfMemoryError){
				message = "Out of memory";
			} else if(e instanceof Exception){
				if(e instanceof IOException || e instanceof NullPointerException)
					message = "There was an issue communicating with the server, please try your request again";
				else if(e instanceof SecurityException)
					message = "This application is currently not authorized to use the network. Please visit the 'Support' section of the Vendor web site (http://www.vendor.example) for help";
				else
					message = e.getMessage();
			}
			if(message == null || message.length() == 0)
				message = "Unknown error. Please try your request again";
			failed = true;
			statusForm = PicoRSS.createForm("Error");
			statusForm.addCommand(PicoRSS.okCommand);
			statusForm.append(message);
			statusForm.setCommandListener(this);
		} finally{
			// On success failed is false, so a binary connection stays open for the callback to
			// read from.
			closeStreams(failed);
		}
		// A failure on request code 31 shows no error form; the callback runs just as it does on
		// success.
		if(failed && requestCode != 31){
			display.setCurrent(statusForm);
		} else {
			callback.onResult(requestCode);
			closeStreams(true); // close connection after down-stream callback is
												// done...
		}
	}

	/**
	 * Cancel closes everything but only restores the previous screen while a progress form is
	 * still current, so a screen shown later is not replaced. OK also clears any ticker left by
	 * "Load More...".
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == PicoRSS.cancelCommand){
			closeStreams(true);
			Displayable current = display.getCurrent();
			if(current == statusForm || current == readingForm)
				display.setCurrent(previousScreen);
		} else if(c == PicoRSS.okCommand){
			if(previousScreen.getTicker() != null)
				previousScreen.setTicker(null);
			display.setCurrent(previousScreen);
		}
	}

	/**
	 * The unchecked cast lets a checked exception leave methods that do not declare it. Returning
	 * RuntimeException lets callers write "throw sneakyThrow(...)".
	 */
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
