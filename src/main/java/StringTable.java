import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable  {

	/**
	 * The resource must hold exactly this many strings.
	 */
	public static String [] strings = new String[71];
	
	public static void load(String fname) throws IOException
	{
		InputStream is = null;
		DataInputStream dis;		
		
		if ((is = strings.getClass().getResourceAsStream(fname)) == null) {
			throw new IOException(fname + ": File not found");
		}

		dis = new DataInputStream(is);		
		
		/*
		 * The file holds all strings joined into one, followed by
		 * a string whose characters give the length of each one.
		 */
		String letters;
		String lengths;
		
		
		try { 
			// readUTF caps each part at 65535 encoded bytes.
			letters = dis.readUTF();
			lengths = dis.readUTF();
		} finally {
			dis.close();
		}
		
		int siz;
		// A count mismatch throws before any entry of strings is replaced.
		if ((siz = lengths.length()) != strings.length) {
			throw new IOException("Wrong string count: " + siz);
		}
				
		int ptr = 0;
		for (int i = 0; i < strings.length; ++i) {
			// Each char of lengths is one string's length. Example: letters "abcde" and lengths 3,
			// 2 give "abc" and "de".
			int thisLen = ((int) lengths.charAt(i)) & 0xFFFF;			
			strings[i] = letters.substring(ptr, ptr + thisLen);
			ptr += thisLen;
		}
	}
		
}
