/*
 * Reads and writes primitive values and raw bytes on the open file behind a ParcelFileDescriptor,
 * using Android's Os system-call wrappers and the big-endian layout that DataInput and DataOutput
 * use. Typed reads use readFully, which loops over read(byte[],int,int), to fill a shared
 * eight-byte scratch buffer, then decode it with the static decode helpers. Typed writes encode
 * into the same buffer and pass it to write(byte[],int,int), which loops until all bytes are
 * written. The position lives in the kernel file offset, so getFilePointer, seek, skipBytes and
 * readLine all go through lseek. Errno failures become IOException with the ErrnoException as
 * cause, except EINTR and EAGAIN, which count as zero bytes moved.
 */
package com.zenrilin.base;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * The object keeps no position or buffered data of its own, so anything else moving the same
 * descriptor's offset changes what the next read or write touches.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ParcelFileDataAccess implements DataInput, DataOutput, Closeable  {
	/**
	 * Byte widths are derived from the bit sizes: 16/8 = 2, 32/8 = 4, 64/8 = 8.
	 */
	private final static int SIZE_SHORT = Short.SIZE / 8;
	private final static int SIZE_INT = Integer.SIZE / 8;
	private final static int SIZE_LONG = Long.SIZE / 8;
	
	/**
	 * These two errno values are the ones treated as retryable by read and write.
	 */
	private final static int EAGAIN = OsConstants.EAGAIN;
	private final static int EINTR = OsConstants.EINTR;
	private ParcelFileDescriptor mFileDescriptor = null;
	/**
	 * The buffer is sized for the widest primitive, eight bytes. Every typed read and write and
	 * the single-byte read and write reuse it, so calls on one instance must not overlap.
	 */
	private final byte[] mScratch = new byte[SIZE_LONG];
	
	/**
	 * The descriptor is stored as given, with no null check. close and finalize close it.
	 */
	public ParcelFileDataAccess(ParcelFileDescriptor descriptor){
		mFileDescriptor = descriptor;
	}

	/**
	 * Any order other than BIG_ENDIAN is decoded as little-endian. For example, bytes 00 00 01 02
	 * give 258 big-endian and 0x02010000 little-endian. Each byte is masked with 0xFF because Java
	 * bytes are signed: unmasked, 0x80 would widen to 0xFFFFFF80 and set the higher bytes.
	 */
	public static int decodeInt(byte data[], int offset, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            return ((data[offset++] & 0xFF) <<  24) |
                   ((data[offset++] & 0xFF) <<  16) |
                   ((data[offset++] & 0xFF) <<   8) |
                   ((data[offset++] & 0xFF) <<   0);
        } else {
            return ((data[offset++] & 0xFF) <<   0) |
                   ((data[offset++] & 0xFF) <<   8) |
                   ((data[offset++] & 0xFF) <<  16) |
                   ((data[offset++] & 0xFF) <<  24);
        }

    }
	
	/**
	 * The high and low 32-bit words are built separately. The high word's int is cast to long and
	 * shifted up 32, which pushes any sign extension out of the value. The low word is masked with
	 * 0xFFFFFFFFL, so bytes 80 00 00 00 in the low half give +0x80000000 instead of spreading ones
	 * over the high word.
	 */
	public static long decodeLong(byte data[], int offset, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            return ((long) ((data[offset++] & 0xFF) <<  24)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<  16)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<   8)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<   0)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<  24) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<  16) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<   8) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<   0) & 0xFFFFFFFFL       ) ;
        } else {
            return ((long) ((data[offset++] & 0xFF) <<   0) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<   8) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<  16) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<  24) & 0xFFFFFFFFL       ) |
                   ((long) ((data[offset++] & 0xFF) <<   0)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<   8)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<  16)               << 32) |
                   ((long) ((data[offset++] & 0xFF) <<  24)               << 32) ;
        }
    }
	
	/**
	 * Only the low byte needs masking, because the cast to short drops the sign-extended bits of
	 * the high byte. For example, FF 80 big-endian gives 0xFF80, which is -128.
	 */
	public static short decodeShort(byte data[], int offset, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            return (short)(
            		  (data[offset++] << 8) 
            		| (data[offset++] & 0xFF)
            	)
            ;
        } else {
            return (short)(
            		  (data[offset++] & 0xFF)
            		| (data[offset++] << 8)
            	)
            ;
        }
    }
	
	/**
	 * This is the inverse of decodeInt. It writes four bytes at offset, and the caller must leave
	 * room for them.
	 */
	private static void encodeInt(byte data[], int offset, int value, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            data[offset++] = (byte) ((value >> 24) & 0xFF);
            data[offset++] = (byte) ((value >> 16) & 0xFF);
            data[offset++] = (byte) ((value >>  8) & 0xFF);
            data[offset++] = (byte) ((value >>  0) & 0xFF);
        } else {
            data[offset++] = (byte) ((value >>  0) & 0xFF);
            data[offset++] = (byte) ((value >>  8) & 0xFF);
            data[offset++] = (byte) ((value >> 16) & 0xFF);
            data[offset++] = (byte) ((value >> 24) & 0xFF);
        }
    }
	
	/**
	 * The value is split into 32-bit halves, and each half is written with the same byte order as
	 * encodeInt.
	 */
	private static void encodeLong(byte data[], int offset, long value, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
        	final int hi = (int)(value >> 32);
        	final int lo = (int)value;

            data[offset++] = (byte) ((hi >> 24) & 0xFF);
            data[offset++] = (byte) ((hi >> 16) & 0xFF);
            data[offset++] = (byte) ((hi >>  8) & 0xFF);
            data[offset++] = (byte) ((hi >>  0) & 0xFF);
            data[offset++] = (byte) ((lo >> 24) & 0xFF);
            data[offset++] = (byte) ((lo >> 16) & 0xFF);
            data[offset++] = (byte) ((lo >>  8) & 0xFF);
            data[offset++] = (byte) ((lo >>  0) & 0xFF);
	        
        } else {
        	final int lo = (int)value; 
        	final int hi = (int)(value >> 32);

            data[offset++] = (byte) ((lo >>  0) & 0xFF);
            data[offset++] = (byte) ((lo >>  8) & 0xFF);
            data[offset++] = (byte) ((lo >> 16) & 0xFF);
            data[offset++] = (byte) ((lo >> 24) & 0xFF);
            data[offset++] = (byte) ((hi >>  0) & 0xFF);
            data[offset++] = (byte) ((hi >>  8) & 0xFF);
            data[offset++] = (byte) ((hi >> 16) & 0xFF);
            data[offset++] = (byte) ((hi >> 24) & 0xFF);
        }
    }
	
	private static void encodeShort(byte data[], int offset, short value, ByteOrder order) {
		if (order == ByteOrder.BIG_ENDIAN) {
            data[offset++] = (byte) ((value >> 8) & 0xFF);
            data[offset++] = (byte) ((value >> 0) & 0xFF);
        } else {
            data[offset++] = (byte) ((value >> 0) & 0xFF);
            data[offset++] = (byte) ((value >> 8) & 0xFF);
        }
	}


	/**
	 * Any nonzero byte reads as true.
	 */
	@Override
	public final boolean readBoolean() throws IOException {
        int c = read();
        if (c < 0) throw new EOFException();
        return (c != 0);	
    }

	@Override
	public final byte readByte() throws IOException {
        int b = read();
        if (b < 0) throw new EOFException();
        return (byte) b;
	}

	@Override
	public final char readChar() throws IOException {
		// The char is the two big-endian bytes of readShort, and the cast keeps all 16 bits.
		return (char)readShort();
	}

	@Override
	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public final void readFully(byte[] buffer) throws IOException {
		readFully(buffer, 0, buffer.length);
	}

	@Override
	public final void readFully(byte[] buffer, int offset, int byteCount)
			throws IOException {
		// OR-ing offset with byteCount gives a negative number if either is negative. For example,
		// a buffer of length 10 with offset 8 and count 4 is rejected because 10 - 8 = 2 < 4.
		if((offset | byteCount) < 0 || offset > buffer.length || buffer.length - offset < byteCount){
			throw new IllegalArgumentException("dst error");
		}
		int bytesRead;
		while(byteCount > 0){
			// A result of 0 from an interrupted or would-block read just repeats the loop. A
			// result of -1 means end of file came before the count was met, and bytes copied up to
			// then stay in the buffer.
			bytesRead = read(buffer,offset,byteCount);
			if(bytesRead < 0)
				throw new EOFException();
			offset += bytesRead;
			byteCount -= bytesRead;
		}
	}

	@Override
	public final int readInt() throws IOException {

		readFully(mScratch, 0, SIZE_INT);
		return decodeInt(mScratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public final String readLine() throws IOException {
		// Each byte becomes one char with the same value from 0 to 255, with no charset decoding.
		// The method returns null only when end of file comes before any character is collected.
		StringBuilder line = new StringBuilder(80);
		boolean foundCarriageReturn = false;
		long positionAfterCarriageReturn = 0L;
		while(true){
			int c = read();
			if(c == -1){
				return line.length() != 0 ? line.toString() : null;
			}
			if(c == '\n'){
				return line.toString();
			}
			if(c == '\r'){
				if(foundCarriageReturn){
					// a second CR ends the line; leave it for the next call
					seek(positionAfterCarriageReturn);
					return line.toString();
				}
				foundCarriageReturn = true;
				// The offset just after the CR is saved so that a following byte other than LF can
				// be pushed back with seek. For example, with "a\rb" the method returns "a" and
				// the next call starts at "b". A CR LF pair returns at the LF check and consumes
				// both bytes. The push-back needs a seekable descriptor.
				positionAfterCarriageReturn = getFilePointer();
				continue;
			}
			if(foundCarriageReturn){
				// a lone CR ends the line; push back the byte after it
				seek(positionAfterCarriageReturn);
				return line.toString();
			}
			line.append((char)c);
		}
	}

	@Override
	public final long readLong() throws IOException {
		readFully(mScratch, 0, SIZE_LONG);
		return decodeLong(mScratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public final short readShort() throws IOException {
		readFully(mScratch, 0, SIZE_SHORT);
		return decodeShort(mScratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public final String readUTF() throws IOException {

		return "";
	}

	@Override
	public final int readUnsignedByte() throws IOException {
		int b = this.read();
		if (b < 0) {
            throw new EOFException();
        }
        return b;
	}

	@Override
	public final int readUnsignedShort() throws IOException {
		// The mask turns the signed short into 0 to 65535, so bytes FF FF give 65535 rather than
		// -1.
		return this.readShort() & 0xffff;
	}

	@Override
	public final void writeBoolean(boolean val) throws IOException {
		this.write(val ? 1 : 0);
	}

	@Override
	public final void writeByte(int val) throws IOException {
		this.write(val & 0xff);
	}

	@Override
	public final void writeBytes(String str) throws IOException {
		// Only the low eight bits of each char are kept. U+00E9 is written as 0xE9, and U+0141
		// becomes 0x41.
		byte bytes[] = new byte[str.length()];
		for(int index = 0; index < str.length(); index ++){
			bytes[index] = (byte)(str.charAt(index) & 0xFF);
		}
		write(bytes);
	}

	@Override
	public final void writeChar(int val) throws IOException {
		// writeShort keeps the low 16 bits, which match the char value readChar returns.
		this.writeShort(val);
	}

	@Override
	public final void writeChars(String str) throws IOException {

		// UTF-16BE writes two bytes per char with no byte-order mark, in the same order readChar
		// expects.
		byte[] bytes = str.getBytes("UTF-16BE");
		this.write(bytes);
	}

	@Override
	public final void writeDouble(double val) throws IOException {

		this.writeLong(Double.doubleToLongBits(val));
	}

	@Override
	public final void writeFloat(float val) throws IOException {

		this.writeInt(Float.floatToIntBits(val));
	}

	@Override
	public final void writeInt(int val) throws IOException {

		// The value is encoded into the scratch buffer, and its first four bytes are written.
		encodeInt(mScratch, 0, val, ByteOrder.BIG_ENDIAN); 
		this.write(mScratch,0,SIZE_INT);
	}

	@Override
	public final void writeLong(long val) throws IOException {

		encodeLong(mScratch, 0, val, ByteOrder.BIG_ENDIAN); 
		this.write(mScratch,0,SIZE_LONG);
	}

	@Override
	public final void writeShort(int val) throws IOException {

		// The cast keeps the low 16 bits, so 0x12345 is written as 0x2345.
		encodeShort(mScratch, 0, (short)val, ByteOrder.BIG_ENDIAN); 
		this.write(mScratch,0,SIZE_SHORT);
	}

	@Override
	public final void writeUTF(String str) throws IOException {

	}
	
	public final FileDescriptor getFileDescriptor() throws IOException {
		return mFileDescriptor.getFileDescriptor();
	}
	
	public long getFilePointer() throws IOException {
        try {
            // lseek with offset 0 from SEEK_CUR reports the current offset without moving it.
            return Os.lseek(mFileDescriptor.getFileDescriptor(), 0L, OsConstants.SEEK_CUR);
        } catch (ErrnoException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }
	
	@Override
	public void close() throws IOException {
		try {
			// Any failure, not only ErrnoException, is wrapped as an IOException with the original
			// as cause.
			mFileDescriptor.close();
        } catch (Exception e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
	}
	
	public final int getFd() throws IOException {
		return mFileDescriptor.getFd();
	}
	
	public long length() throws IOException {
        try {
            // The size is queried from fstat on each call, so it reflects writes and setLength at
            // once.
            return Os.fstat(mFileDescriptor.getFileDescriptor()).st_size;
        } catch (ErrnoException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// close is attempted when the object is collected, and any failure is ignored so that
			// super.finalize still runs.
			close();
        } catch (Exception e) {
        } finally{
        	super.finalize();
        }
    }
	
	public void seek(long offset) throws IOException {
		// Negative offsets are rejected before the system call. Offsets past the end are passed to
		// lseek, which allows them.
		if (offset < 0) {
            throw new IOException("offset < 0: " + offset);
        }
        
        try {
            Os.lseek(mFileDescriptor.getFileDescriptor(), offset, OsConstants.SEEK_SET);
        } catch (ErrnoException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }
	
	public void setLength(long newLength) throws IOException {
		if (newLength < 0) {
            throw new IllegalArgumentException("newLength < 0");
        }
        
        try {
            // ftruncate shrinks or extends the file to newLength.
            Os.ftruncate(mFileDescriptor.getFileDescriptor(), newLength);
        } catch (ErrnoException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
        
        // The position is clamped to the new end. For example, a pointer at 100 after truncating
        // to 40 is moved to 40.
        if (getFilePointer() > newLength){
        	seek(newLength);
        }
    }
	
	public int read() throws IOException {
		int count;
		// A retryable error reads nothing, so the byte is read again.
		do {
			count = read(mScratch,0,1);
		} while (count == 0);
		// Masking gives 0 to 255, so a data byte 0xFF returns 255 and is never confused with the
		// -1 end marker.
		return (count != -1) ? ((int)mScratch[0] & 0xFF) : -1;
	}
	
	public int read(byte[] buffer) throws IOException{
		return read(buffer, 0, buffer.length);
	}
	public int read(byte[] buffer, int offset, int byteCount) throws IOException{
		// A zero count returns at once without a system call.
		if(byteCount == 0){
			return 0;
		}
		try{
			int readCount = Os.read(mFileDescriptor.getFileDescriptor(), buffer, offset, byteCount);
			// Os.read returns 0 at end of file. That is mapped to -1 so that 0 is left to mean a
			// retryable EINTR or EAGAIN.
			if(readCount == 0){
				return -1;
			}else{
				return readCount;
			}
		} catch (ErrnoException e) {
			if(e.errno == EINTR || e.errno == EAGAIN){
				return 0;
			}else{
				IOException ioException = new IOException(e.getMessage());
	            ioException.initCause(e);
	            throw ioException;
			}
        }
	}
	
	@Override
	public int skipBytes(int count) throws IOException{
		if(count > 0){
			long currentPos = getFilePointer();
	        long eof = length();
	        long newPos = currentPos + count;
	        // The skip is clamped to the file length. For example, at position 10 in a 14-byte
	        // file, skipBytes(8) seeks to 14 and returns 4. Zero or negative counts skip nothing.
	        int totalSkipped = (newPos > eof) ? (int)(eof - currentPos) : count;
	        seek(currentPos + totalSkipped);
	        return totalSkipped;
		}
		return 0;
	}
	
	@Override
	public void write(byte[] buffer) throws IOException{
		write(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException{
		if(count == 0){
			return;
		}
		// Os.write may write fewer bytes than asked, so offset and count advance by what was
		// written until nothing remains. EINTR and EAGAIN count as zero bytes, and the write is
		// tried again.
		while(count > 0){
			int writeCount = 0;
			try{
				writeCount = Os.write(mFileDescriptor.getFileDescriptor(), buffer, offset, count);
			} catch (ErrnoException e) {
				if(e.errno == EINTR || e.errno == EAGAIN){
					writeCount = 0;
				}else{
					IOException ioException = new IOException(e.getMessage());
		            ioException.initCause(e);
		            throw ioException;
				}
	        }
			count -= writeCount;
			offset += writeCount;
		}
	}
	
	@Override
	public void write(int oneByte) throws IOException{
		// Only the low eight bits of the argument are written.
		mScratch[0] = (byte)(oneByte & 0xFF);
		this.write(mScratch, 0, 1);
	}
}
