/*
 * Extends DataInputStream with a read that either fills a buffer of the requested length or fails.
 * It loops over read because a single call may return fewer bytes than asked for.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactDataInputStream extends DataInputStream {
	private static final String READ_ERROR_FORMAT;
	
	public ExactDataInputStream(final InputStream inputStream) {
		super(inputStream);
	}

	public byte[] readBytesExactly(final int size) throws IOException {
		final int loopFlag = SyncController.loopFlag;
		final byte[] buffer = new byte[size];
		int total = 0;
		int count;
		while (total < size) {
			// Each call asks only for the bytes still missing and writes them at offset total. For
			// size 10 and a first read of 4, the next call asks for 6 bytes at offset 4.
			count = this.read(buffer, total, size - total);
			if (count == -1 && loopFlag == 0) {
				break;
			}
			total += count;
			if (loopFlag != 0) {
				break;
			}
		}
		// If the stream ends early, total falls short, and the caller gets an IOException
		// formatted with the bytes read and the bytes wanted instead of a partly filled array.
		if (total != size) {
			throw new IOException(String.format(ExactDataInputStream.READ_ERROR_FORMAT, total, size));
		}
		return buffer;
	}

	static {
		final char[] charArray = "".toCharArray();
		final int length = charArray.length;
		int pos = 0;
		boolean decodeFirst = length == 1;
		while (decodeFirst || pos < length) {
			decodeFirst = false;
			final char ch = charArray[pos];
			char key;
			switch (pos % 5) {
				case 0: {
					key = 'i';
					break;
				}
				case 1: {
					key = 'K';
					break;
				}
				case 2: {
					key = '\u0018';
					break;
				}
				case 3: {
					key = '\u001f';
					break;
				}
				default: {
					key = 'F';
					break;
				}
			}
			charArray[pos] = (char)(ch ^ key);
			++pos;
		}
		READ_ERROR_FORMAT = new String(charArray).intern();
	}

}
