import javax.microedition.lcdui.Image;

/**
 * PngEncoder
 * Builds an 8-bit indexed PNG in memory, keeping the pixel data
 * in a single uncompressed zlib block.
 */
public final class PngEncoder  {

	private PngEncoder() {
	}

	// A CRC table used for each Chunk
	public static int[] crcTable = new int[256];

	/**
	 * The standard CRC-32 table with the reflected polynomial that PNG uses.
	 */
	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			int k = 8;
			while (--k >= 0)
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			crcTable[n] = c;
		}
	}

	// Start of PNG-file is the PNG signature - a fixed 8 byte long array.
	public static byte[] pngHeader = {
		(byte)137, 80,78,71,13,10,26,10, // Signature
		0, 0, 0, 13, // IHDR length
		73, 72, 68, 82, // IHDR
		0, 0, 0, 0, // IHDR width
		0, 0, 0, 0, // IHDR height
		8, // IHDR bitDepth
		3, // IHDR colorType
		0, // IHDR compression
		0, // IHDR filter
		0 // IHDR interlace
	};
	
	// The ending chunk of the Image File
	public static byte[] pngTrailer = { 
		0,0,0,0,
		73, 69, 78, 68,
		(byte)174, 66, 96, (byte)130
	};

	// The buffer for the ImageFile
	public static byte[] buffer;
	
	// Index info for the buffer
	public static int writePos, chunkStart, totalLength;
	
	/**
	 * Builds an image whose pixels are palette indices, one byte each,
	 * read from pixels starting at pixelOffset. The palette holds colorCount
	 * colors of 3 bytes each, taken from palette starting at color firstColor.
	 * When transparencyIndex is not negative, that many colors are opaque
	 * and the color at transparencyIndex is fully transparent.
	 */
	public static Image createImage(
			int width, int height, // wid, hei
			int colorCount, // number of palette colors
			byte[] pixels, // pixel palette indices
			byte[] palette, // palette, 3 bytes per color
			int transparencyIndex, // transparent color, or -1 for none
			int pixelOffset, // pixel offset
			int firstColor // first palette color used
                   ) {
		// Form the image return
		int rawlen;
		Image returnVal = null;
		// The 80 bytes cover the signature, chunk lengths, types and CRCs, the zlib wrapper and
		// the trailer. Example: 20x20 pixels with 16 colors gives 48 + 420 + 80 = 548 bytes.
		totalLength = colorCount * 3 + (width + 1) * height + 80;
		if (transparencyIndex > -1) totalLength += (12 + 1 + transparencyIndex);
		buffer = new byte[totalLength];
               
		// 1. Header
		for (int i = 0; i < pngHeader.length; i++)
			buffer[i] = pngHeader[i];
		// Only the low 16 bits of each size are written, so width and height must stay below
		// 65536.
		buffer[18] = (byte) (width >> 8);
		buffer[19] = (byte) width;
		buffer[22] = (byte) (height >> 8);
		buffer[23] = (byte) height;
		writePos = 29;
		// The CRC covers the chunk type plus the 13 data bytes, which is 17 bytes from offset 12.
		writeInt(crc32(buffer, 12, 17));
                      
		// 2. The palette
		writeInt(colorCount * 3);
		chunkStart = writePos;
		writeInt(0x504c5445);
		for (int i = 0; i < colorCount * 3; i++)
			buffer[writePos++] = palette[i + firstColor * 3];
		writeInt(crc32(buffer, chunkStart, writePos - chunkStart));

		// 3. Transparent index if needed
		if (transparencyIndex > -1) {
			writeInt(transparencyIndex + 1);
			chunkStart = writePos;
			writeInt(0x74524e53);
			// Colors below transparencyIndex get alpha 255 and the one at it gets 0. Colors after
			// it are left out of the chunk.
			for ( int i=0; i< transparencyIndex; ++i) buffer[writePos++] = (byte)(-1);
			buffer[writePos++] = 0;
			writeInt(crc32(buffer, chunkStart, writePos - chunkStart));
		}

		// 4. The real image
		writeInt((rawlen = (width + 1) * height) + 11);
		chunkStart = writePos;
		writeInt(0x49444154);
		buffer[writePos++] = (byte) 0x78;  // Compression method 8, 32K window
		buffer[writePos++] = (byte) 0xda;  // no preset dictionary and maximum compression
		// A stored block holds at most 65535 bytes, so (width + 1) * height must not exceed that.
		buffer[writePos++] = 1;  // final block, stored without compression
		// Block length followed by its one's complement
		buffer[writePos++] = (byte) (rawlen & 255);
		buffer[writePos++] = (byte) ((rawlen >>> 8) & 255);
		// Each byte is inverted from the one two back. This turns the two length bytes into their
		// one's complement.
		buffer[writePos] = (byte) ~buffer[writePos - 2]; writePos++;
		buffer[writePos] = (byte) ~buffer[writePos - 2]; writePos++;
		int startPos = writePos, pos = pixelOffset;
		for (int i = 0; i < height; i++) {
			// Filter type 0 leaves the row unfiltered. pixels must hold pixelOffset + width*height
			// bytes.
			buffer[writePos++] = (byte) 0; // filter
			for (int j = 0; j < width; j++)
				buffer[writePos++] = pixels[pos++];
		}
		// Adler-32 of the raw scanlines
		int s1 = 1, s2 = 0;
		for (int q = 0; q < rawlen; q++) {
			s1 += buffer[startPos + q] & 255;
			s2 += s1;
			// Reducing after every byte keeps s2 well within int range.
			s1 %= 65521;
			s2 %= 65521;
		}
		writeInt((s2 << 16) | s1);
		writeInt(crc32(buffer, chunkStart, writePos - chunkStart));

		// 5. The ending chunk
		for (int i=0; i<pngTrailer.length; ++i) buffer[writePos++] = pngTrailer[i];
		// Sizing is exact, so writePos equals totalLength here.
		returnVal = Image.createImage(buffer, 0, writePos);
               buffer = null;
		return returnVal;
	}

	private static void writeInt(long val) {
		buffer[writePos++] = (byte) ((val >>> 24) & 255);
		buffer[writePos++] = (byte) ((val >>> 16) & 255);
		buffer[writePos++] = (byte) ((val >>> 8) & 255);
		buffer[writePos++] = (byte) (val & 255);
	}

	private static long crc32(byte[] buf, int offset, int length) {
		int val = -1;
		int len = length;
		while (--len >= 0)
			val = crcTable[(val ^ buf[offset++]) & 255] ^ (val >>> 8);
		val ^= -1;
		return val & 0xFFFFFFFFL;
	}
}
