/*
 * Collects MAC input in a 16 KB array so that the token signature is fed in full 16384-byte chunks
 * plus one final tail, however small the caller's updates are. A caller attaches a signature,
 * feeds bytes, then calls doFinal. That flushes the tail, finishes the signature and detaches it.
 */
package ru.meldator.pkcs11.provider.mac;

import ru.meldator.pkcs11.api.algorithms.TokenSignature;

public final class MacBuffer
{
	private       TokenSignature	signature;

	/**
	 * Reused for single-byte updates, so each byte takes the same buffering path without a new
	 * array.
	 */
	private final byte[]			singleByte;
	private final byte[]			buffer;

	private		  int				bufferedLength;


	public MacBuffer()
	{
		super();

		this.singleByte 	= new byte[1];
		this.buffer			= new byte[16*1024];

		this.bufferedLength	= 0;
	}



	public final void setSignature(TokenSignature signature)
	{
		this.signature = signature;
	}



	public final void updateByte(byte b)
	{
		singleByte[0] = b;

		processBlocks(singleByte, 0, singleByte.length);
	}



	public final void update(
		byte[]		input,
		int			offset,
		int			length
		)
	{
		if (input == null)
		{
			throw new IllegalArgumentException("{input} is null");
		}

		if(	( offset >= 0 )
			&& ( length >= 0 )
			&& ( input.length >= (offset + length) )
			)
		{
			processBlocks(input, offset, length);
		}
		else
		{
			throw new IndexOutOfBoundsException(
				String.format(
					"{input}.length = %d, {offset} = %d, {length} = %d",
					input.length,
					offset,
					length
					)
				);
		}
	}



	public final byte[] doFinal()
	{
		if (bufferedLength > 0)
		{
			updateSignature(buffer, 0, bufferedLength);

			bufferedLength = 0;
		}

		// setSignature must have been called first. bufferedLength is cleared so the next message
		// starts empty, and the finished signature is dropped so that it takes up a new one.
		try
		{
			return signature.doFinal();
		}
		finally
		{
			signature = null;
		}
	}



	/**
	 * Drops the buffered input and ends the token operation under way, if any.
	 */
	public final void reset()
	{
		// Zeroed before doFinal so the buffered bytes are discarded rather than sent; the MAC that
		// doFinal returns is thrown away.
		bufferedLength = 0;

		if (signature != null)
		{
			doFinal();
		}
	}



	public final boolean hasSignature()
	{
		return signature != null;
	}



	private void processBlocks(
		final byte[]   input,
		int            offset,
		int            length
		)
	{
		// Example: with 100 bytes buffered and an update of 40000, 16284 bytes fill the buffer to
		// 16384 and it is flushed. Of the 23716 left, one full chunk of 16384 goes straight from
		// the input, and the last 7332 are copied into the now empty buffer.
		if (bufferedLength > 0)
		{
			int copyLength = Math.min(length, buffer.length - bufferedLength);

			System.arraycopy(input, offset, buffer, bufferedLength, copyLength);

			offset          += copyLength;
			length          -= copyLength;
			bufferedLength  += copyLength;

			if (bufferedLength == buffer.length)
			{
				updateSignature(buffer, 0, buffer.length);

				bufferedLength = 0;
			}
		}

		int numOfBuffers = length / buffer.length;

		if (numOfBuffers > 0)
		{
			for (int i = 0; i < numOfBuffers; i++)
			{
				updateSignature(input, offset, buffer.length);

				offset += buffer.length;
				length -= buffer.length;
			}
		}

		// If length is still positive here, the buffer was either empty on entry or has just been
		// flushed, so this copy starts at zero and cannot overrun it.
		if (length > 0)
		{
			System.arraycopy(input, offset, buffer, bufferedLength, length);

			bufferedLength += length;
		}
	}



	private void updateSignature(
		byte[]		input,
		int			offset,
		int			length
		)
	{
		signature.update(input, offset, length);
	}
}


/* eof */
