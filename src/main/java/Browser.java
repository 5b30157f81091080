/**
 * Browser without support.
 */
public final class Browser {

   /**
    * Returns whether the browser is supported; always false here.
    */
   public static boolean isSupported()
   {
		// Also used as the fallback when the MIDP 2 browser class cannot load.
		return false;
	}

}
