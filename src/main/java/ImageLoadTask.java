import java.io.InputStream;

import javax.microedition.lcdui.Image;

// -----------------------------------
// --- Manages the image loader
// -----------------------------------
public final class ImageLoadTask implements Runnable 
	{
		/**
		 * Percentage read through getProgress. run sets it to 100 and done to true when it
		 * finishes, even on failure.
		 */
		public int progress;
		public int stepsPerStage, stageCount;
		public Image[] images;
		public int size;
		public boolean done;
		
		public ImageLoadTask(Game game) {
		}

/**
 * Resets progress and done before run. result must hold at least stageCount*stepsPerStage entries.
 */
public final void configure(
		int gfxCount, int wid, int hei, int color_count, 
		int size, int stageCount, int stepsPerStage, 
		Image[] result) {
                    this.stageCount = stageCount;				
                    this.stepsPerStage = stepsPerStage;				
                    this.images = result;			
                    this.size = size;
                    progress = 0;
                    done = false;
	}

		/**
		 * Bilinear resize of a byte image; the source index wraps
		 * around the image size.
		 */
		private static byte[] resample(byte[] src, int wid, int hei, int old_wid, int old_hei)
		{
		    // Example: with old_wid 20 and wid 32, ratX is (20<<16)/32 = 40960, which is 0.625
		    // source pixels per output pixel. generate passes old_hei/hei in the same ratio, so
		    // one step fits both axes.
		    final byte[] rv = new byte[wid*hei];
		    
		    final int 
		    		// 16.16 fixed-point step, used for both axes
		    		ratX = (old_wid << 16) / wid,
		    		
		    		// Denominator
		    		imgSize = old_wid*old_hei;
		    
		    int 
		    		// Loop counters
		    		x, y,
		    		
		    		// Current coords and fractional coords
		    		pos_x, pos_y, row_y,
		    		xi, yi,
		    		xm, ym,
		    		
		    		idx, top;
		    byte tl, tr, bl, br;
		    			
		    pos_y = 0;	    		
		    int dsti = 0;
		    for (y = 0; y < hei; ++y, pos_y += ratX) {
		    	pos_x = 0;
		    	row_y = pos_y;
		    	for (x = 0; x < wid; ++x) {
		    		
		    		// Coordinates of source point
		    		xi=pos_x >> 16; yi=row_y >> 16;
		    		// Fractional parts
		    		xm=pos_x & 0xffff; ym=row_y & 0xffff;

		    		// Neighbours wrap modulo imgSize, so the last column samples the next row and
		    		// the last row samples the first row.
		    		idx = yi * old_wid + xi;
		    		tl = src[idx % imgSize];
		    		tr = src[(idx + 1) % imgSize];
		    		bl = src[(idx + old_wid) % imgSize];
		    		br = src[(idx + old_wid + 1) % imgSize];

		    		// Blends across by xm and then down by ym, in 16.16 fixed point. Example: tl
		    		// 0, tr 8 and xm 0x8000 give top 4.
		    		top = tl + ((tr - tl) * xm >> 16);
		    		rv[dsti++] = (byte) (top + ((bl + ((br - bl) * xm >> 16) - top) * ym >> 16) & 0xFF);
					
					pos_x += ratX;
		    	}
		}
					return rv;	
		}

		/**
		 * Loads the raw template and builds one image for every step
		 * of every stage, colored by the stage.
		 */
		private void generate()
		{
			int stageColor;
			
			// The template frames are 20x20. clrMap holds 16 colors of 3 bytes each.
			final int wid=size, hei=size, hei_small = 20, clrMap_Length = 48;
			final int strideSize = wid*hei;
			final byte[] clrMap = new byte[clrMap_Length];
			// The template is 20 pixels wide, with stepsPerStage frames of 20 rows stacked
			// vertically.
			byte[] raw=new byte[hei_small*20*stepsPerStage];
			InputStream infile = null;

			try {
				// Load the raw template image in
				infile = this.getClass().getResourceAsStream("/res/data.raw");
				// A missing resource or a read error is swallowed below. The images are still
				// built from whatever raw holds.
				for (int i = 0; i < hei_small*20*stepsPerStage; ++i) {
					raw[i] = (byte) infile.read();
				}
				infile.close();
			} catch (Exception z) {
			}

			// 01. Resize the image, if needed
			if (wid != hei_small) {
				// Scales every 20x20 frame to size x size. Frame q then starts at q*strideSize.
				raw = resample(raw, size, size*stepsPerStage, 20, hei_small*stepsPerStage);
			}
			
			// 02. Generate the colors
			long progressDone = 0, progressScale = 100000, progressTotal=100000L*120; 
			// Zero stages or zero steps throws here; run catches it and still reports done.
			long progressStep = progressTotal / (stageCount*stepsPerStage);
			
			for (int cur=0; cur < stageCount; ++cur) {
				// Every stage from 7 on is white.
				switch (cur) {
	                case 0: stageColor = 0xDA2400;
				break;
                case 1: stageColor = 0xFF9100;
					break;
				case 2: stageColor = 0x24B600;
					break;
				case 3: stageColor = 0x486DFF;
					break;
				case 4: stageColor = 0xE50DD8;
					break;
				case 5: stageColor = 0xECECEC;
					break;
				case 6: stageColor = 0x00E5E5;
					break;
				default: stageColor = 0xFFFFFF;
					break;
				}

				// Palette entries 0-9 and 10-14 for this stage's color
				Game.fillGradient(clrMap, 0, 10, 0, stageColor);
				Game.fillGradient(clrMap, 10, 15, stageColor, 0xFFFFFF);
				
				// One image per step, each from its own part of the template
				for ( int q = 0;  q < stepsPerStage; ++q ) {
					// transparencyIndex 0 makes palette color 0 fully transparent.
					images[cur * stepsPerStage + q] = PngEncoder.createImage(wid, hei, 16, raw, clrMap, 0, q * strideSize, 0);	
					progressDone +=progressStep;
					progress =(int)(progressDone/progressScale);	
				}
			}			
			progress = 100;
			
		}

/**
 * Any exception ends loading early, but progress 100 and done are still set, so a waiter never
 * hangs. Image slots not yet built keep their old contents.
 */
public final void run() {
	progress = 0;
	done = false;
try	{
	generate();
} catch ( Exception z ) {
}
progress = 100;
done = true;
}

/**
 * Clamps the value generate leaves above 100.
 */
public final int getProgress() {
        if (progress > 100) {
                progress = 100;
        }
        return progress;
}

}
