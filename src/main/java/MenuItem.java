import javax.microedition.lcdui.Graphics;

/**
 * Menu tree node. Children form a singly linked list through firstChild and nextSibling. The
 * navigation methods act on current, which the root must have set before move, activate or
 * drawing.
 */
public final class MenuItem {
    
    /** Draw displayLabel above the children as a title */
    static final int MFLAG_TITLE = 2;
    /** Switch item that is on */
    static final int MFLAG_ON = 4;
    /** Switch item that is off */
    private static final int MFLAG_OFF = 8;
    /** Activating the item goes back to the parent menu */
    static final int MFLAG_EXIT = 0x20;
    /** The item is skipped by navigation and not listed */
    static final int MFLAG_ACTION = 0x40;
    
    /**
     * Milliseconds the slide-in lasts. Over that time animOffset falls from width to 0.
     */
    private static final int GAME_ANIMATION_TIME = 400;
    
    public int flags;
    public String label;
    /** Shown as the title when this item's children are listed */
    public String displayLabel;
    /**
     * The menu item ID. 
     */
    public int id;
    private final Game game;
    
    // ---------------------------------
    // Essential support
    // ---------------------------------
    public int selectedIndex = 0;
    
    /**
     * Where items start scrolling from, on the up and down.
     */
    public int scrollOffset = 0;
    public int previousSelected = 0;
    
    
    public int toggleBit;
    public int index = 0;
    /**
     * Index of the last child. Example: three children have indices 0, 1 and 2, and count 2. With
     * one child or none, count stays 0.
     */
    public int count = 0;
    public String onText = "On", offText = "Off";
    
    // ---------------------------------
    // The menu pointers
    // ---------------------------------
    public MenuItem parent = null;
    public MenuItem nextSibling = null;
    public MenuItem firstChild = null;
    public MenuItem current = null;
    
    // ---------------------------------
    /**
     * Last current, used in determining when to 
     * play the animation for showing a new menu.
     * 
     * This is only used to determine if an action
     * is needed to be redrawn.
     */
    // ---------------------------------
    public MenuItem lastCurrent = null;
    
    // ---------------------------------
    // Binary switch 
    // ---------------------------------
    /**
     * The bits of all switches, as last set by updateState 
     * or computeState.
     */
    public int state = 0;
    /**
     * Used to determine if a recalculation is needed. See lastCurrent for more.
     */
    public int lastState = 0;
    
    // ---------------------------------
    // Animation support
    // ---------------------------------
    public long animEndTime = 0;
    public int animOffset = 0;
    
    public MenuItem(Game game, 
	int flags, int nID, int toggleBit, String label) {
	this.game = game;
		   selectedIndex = 0;
		scrollOffset = 0;
		previousSelected = 0;
		   index = 0;
		   count = 0;
                
		  onText = "On";
		 offText = "Off";
		   
		 parent = null;
		nextSibling = null;
		firstChild = null;
		    current = null;
	   lastCurrent = null;
		    
		  state = 0;
		lastState = 0;
		
		animEndTime = 0;
		animOffset = 0;
		
		
		this.label = label;
		this.displayLabel = label;
		this.flags = flags;
		this.id = nID;
		this.toggleBit = toggleBit;
	}
    
   
   
   /** Allows for a unique display label */
   public final MenuItem addItem(int flags, int nID, int toggleBit,
		  String label, String displayLabel) {
	   MenuItem item;		
	   (item = addChild(flags, nID, toggleBit, label)).displayLabel = displayLabel;
	 return item;		   
   }
   
   /**
    * Performs a normal add command.
    */
   public final MenuItem addChild(int flags, int id, int toggleBit, String label) {
	   MenuItem lastChild;
	   
	   // The first child keeps index 0 without touching count. Later children get ++count, so
	   // indices run 0..count in list order.
	   if (firstChild == null) {
		   firstChild = new MenuItem(game, flags, id, toggleBit, label);
		   lastChild = firstChild;
	   } else { 
		   MenuItem sibling = firstChild;
		   while (sibling.nextSibling != null) {
			   sibling = sibling.nextSibling;			
		   }
		   
		   MenuItem child = new MenuItem(game, flags, id, toggleBit, label);			
		   sibling.nextSibling = child;
		   child.index = ++count;
		   lastChild = child;
	   }
		
	   lastChild.parent = this;
	   // A new child's current points at its parent.
	   lastChild.current = this;
	   return lastChild;
   }

   /**
    * Moves the selection of the current menu, wrapping around and
    * skipping unlisted items.
    * @param baseStep step to move by
    * @param overrideStep step to move by, used instead of baseStep when not zero
    */
    public final void move(int baseStep, int overrideStep) {
        MenuItem itm;
        int off = (itm = current).selectedIndex;
        int step = 0;
        if (baseStep != 0)
            step = baseStep;
        if (overrideStep != 0)
            step = overrideStep;
        do {
            off += step;
            // Wrapping jumps to the far end rather than keeping the remainder. Example: count 4,
            // off 1, step -2 gives 4.
            if (off < 0)
                off = itm.count;
            if (off > itm.count)
                off = 0;
            itm.selectedIndex = off;            
        } while ((findSelectedChild().flags & MFLAG_ACTION) != 0);
    }

    /**
     * @param nID to find
     * @return the menu with that specific id 
     */
    private MenuItem findById(int nID) {
    	MenuItem result, itm;
    	if (id == nID) {
                return this;
        }
        itm = firstChild;
        while (itm != null) {
            if ((result = itm.findById(nID)) != null) {
                return result;
            }
            itm = itm.nextSibling;
        }
         
        return null;
    }
    
    /**
     * Selects the item with the given id.
     * @param nID
     */
    public final void select(int nID) {
        MenuItem itm;
        // Sets only the parent's selection; current is not moved. The root has no parent and
        // cannot be selected.
        if ((itm = findById(nID)) != null && itm.parent != null) {            
                    itm.parent.selectedIndex = itm.index;
        }
    }
    
    /**
     * Replaces the whole flag word, including any switch bits.
     */
    public final void setFlags(int nID, int updateFlags) {
        MenuItem itm;
        if ((itm = findById(nID)) != null) {
                    itm.flags = updateFlags;
        }
    }
    
    /**
     * Sets every switch in the menu from the bits of updateState.
     * @param updateState
     */
    public final void updateState(int updateState) {
        // Perform this locally
        if ((flags & MFLAG_ON) != 0 || (flags & MFLAG_OFF) != 0) {   
            if ((updateState & toggleBit) != 0) {
                flags |= MFLAG_ON;
                flags &= ~MFLAG_OFF;
            } 
            if ((updateState & toggleBit) == 0) {
                flags |= MFLAG_OFF;
                flags &= ~MFLAG_ON;
            }
        }
        if (nextSibling != null) {
            nextSibling.updateState(updateState);
        }
        if (firstChild != null) {
            firstChild.updateState(updateState);
        }
        
        // Now that we have been updated...
        state = updateState;
        
    }
    
    /**
     * Traverses the menu and uses it to build a number.
     * <b>Only works with single-bit menu items.</b>
     */
    public final int computeState(int computeState) {        
        if ((flags & MFLAG_ON) != 0 || (flags & MFLAG_OFF) != 0) {   
        if ((flags & MFLAG_ON) != 0) {
            computeState |= toggleBit;
        }
        if ((flags & MFLAG_OFF) != 0) {
            computeState &= ~toggleBit;
        }
        }
        if (nextSibling != null) {
            computeState = nextSibling.computeState(computeState);
        }
        if (firstChild != null) {
            computeState = firstChild.computeState(computeState);
        }
        
        // Now that we have been updated...
        state = computeState;
        
        // Return
        return computeState;
    }
    
    /**
     * MFLAG_EXIT is checked after descending. An item with both children and MFLAG_EXIT therefore
     * leaves current unchanged. On a child of the root, MFLAG_EXIT sets current to null.
     */
    public final void activate() {
        MenuItem itm;
        if ((itm = findSelectedChild()).firstChild != null) {
            current = itm;
        }
        if ((itm.flags & MFLAG_ON) != 0 || ((itm.flags & MFLAG_OFF) != 0)) {
            (itm.flags) ^= (MFLAG_ON | MFLAG_OFF);
        }
        if ((itm.flags & MFLAG_EXIT) != 0) {
            current = current.parent;
        }
    }
    
   /**
    * 
    * @return the child selected by the user, or null if none matches.
    */
   private MenuItem findSelectedChild() {
	   // Indices are unique, so at most one child matches. current needs children, or callers get
	   // null.
	   MenuItem itm = current.firstChild;
       MenuItem rv = null;
       int off = current.selectedIndex;
       while (itm != null) {
           if (off == itm.index) {
               rv = itm;
           }
           itm = itm.nextSibling;
       }
       return rv;     
   }
    
    /**
     * 
     * @return the menuID of the selected child of 
     * this menu.
     */
    public final int getSelectedId() {
    	MenuItem itm = current.firstChild;
        int rv = -1;
        int off = current.selectedIndex;
        while (itm != null) {
            if (off == itm.index) {
                rv = itm.id;
            }
            itm = itm.nextSibling;
        }
        return rv;     
    }
    
    /**
     * Draws a single menu item for a list.
     * @param g
     * @param x
     * @param y
     * @param onMenu menu whose on/off texts are used
     */
   private void drawLabel(Graphics g, 
		   int x, int y, MenuItem onMenu, boolean selected, 
		   long present, boolean active, boolean fading) {        
        String out;
        
        out = label;
        if ((flags & MFLAG_ON) != 0) {
            out += ": " + onMenu.onText;
        }
        if ((flags & MFLAG_OFF) != 0) {
            out += ": " + onMenu.offText;
        }
        
        // Finally, render
       if (active) {
         // x is the label's centre, as the marker placement below relies on.
         Game.drawText(g, x, y, out, 2);
       }
       
       if (selected && fading) {   
    	   int markerOffset, outWidth;
    	   String leftMarker = ">";
    	   String rightMarker = "<";
            // Markers pulse in and out over 600 ms
            if ((markerOffset = (int) ((present / 100) % 6) - 3) < 0) {
                markerOffset = -markerOffset;
            }
            outWidth = Game.textWidth(out);
            int left = x - outWidth / 2;
            Game.drawText(g, left - Game.textWidth(leftMarker) - markerOffset, 
                    y, leftMarker, 0);
            Game.drawText(g, left + outWidth + markerOffset, 
                    y, rightMarker, 0);
       }
       
    }
    
    /**
     * 
     * @param g Graphics to render with
     * @param x Left edge of viewport to render this item in
     * @param y Top edge of viewport to render this item in
     * @param width Width of viewport to render this item in
     * @param height Height of viewport to render this item in
     * 
     * @param transitioning Whether the item labels are drawn
     * @param fading Whether the markers around the selected item are drawn
     * @param render Whether to draw the list at all. When false, the 
     * scroll position and the current state are stored instead, so that 
     * later calls can check what changed.
     * 
     * @return whether a render needs to be done because of
     * something that changed since the last render.
     */
    private boolean drawItems(Graphics g, 
            int x, int y, int width, int height, 
		   long present, boolean transitioning, boolean fading, boolean render) {
        
            MenuItem itm;
            MenuItem onMenu;
            int i;
           
           int rv = 0;
         
           onMenu = current;
           i = 0;
           
        final int singleLineHeight = Game.lineHeight();
        int lineCount = (height / singleLineHeight);
        
        // Position of the selected item among the listed ones
        int selectedIndex = onMenu.selectedIndex;
        // Turns the raw index into a position among listed items. A selected MFLAG_ACTION item
        // keeps its raw index.
        for (itm = onMenu.firstChild; itm != null; itm = itm.nextSibling) {
        	if ((itm.flags & MFLAG_ACTION) == 0) {
                if (onMenu.selectedIndex == itm.index) {
                	selectedIndex = i;
                }
                i++;
            }        
        }        
        // Number of listed items
        final int listedCount = i;
        
        int firstSelectedIndex = 0;
        
        // Was the north dots useful?
        boolean northDots = false;
        boolean southDots = false;
        
        final int usedHeight;
        
        // usedHeight is taken before the marker lines are reserved. Centering therefore treats the
        // markers as part of the list.
        if (listedCount < lineCount) {
            usedHeight = listedCount * singleLineHeight;
        } else {
            usedHeight = lineCount * singleLineHeight;
        }
        
        // Scrolling applies only when the listed items overflow the lines.
        if (listedCount > lineCount) {
        	
        	// Base case -- the starting point is just the scrollOffset.
        	firstSelectedIndex = scrollOffset;
        	
            // Example: 10 listed items and 5 lines. Selections 0..3 show items 0..3 with a bottom
            // marker. Selections 4..5 show 3 items with both markers. Selections 6..9 show items
            // 6..9 with a top marker.
            final int lstTopLn = lineCount - 2;
            final int lstBottmLn = listedCount - lineCount;
            int displacement = previousSelected - selectedIndex;

            // We don't care what the displacement was...
            // If we are in the top section, move up to zero
            if (selectedIndex <= lstTopLn) {      
                    southDots = true;  
                    // One line is given up to the marker drawn below the list.
                    lineCount -= 1;
                    firstSelectedIndex = 0;
            } else if (selectedIndex <= lstBottmLn) {
            	
                    northDots = true;
                    southDots = true;
                    lineCount -= 2;
                    
                    // Take displacement into account
                    if (displacement < -1 || displacement > 1) {
                    	// Displacement must be either 1 or -1
                    	displacement = -1;
                    }
                    
                    // Displacement 1 means the selection went up one, and it is put on the top
                    // line. Displacement -1, or any larger jump, puts it on the bottom line.
                    // Displacement 0 keeps scrollOffset.
                    if (displacement == 1)  {
                    		// Moving down
		                firstSelectedIndex = selectedIndex;
		                
                    } else if (displacement == -1)  {
                    		// Moving up
		                firstSelectedIndex = selectedIndex - (lineCount - 1);
		
                    }
            } else { 
                // Don't care what the displacement was...just shove selectedIndex up 
                // to the bottom as you don't have enough items to fill the list.
                northDots = true;
                lineCount -= 1;
                firstSelectedIndex = listedCount - lineCount;
            }
        }
        
        // Draw from the center of the viewport 
        x += width / 2;
        y += (height / 2) - (usedHeight / 2);

        itm = onMenu;
        
        // The title goes one line above the centred block, and the list then starts one line lower
        // than centred.
        if ((itm.flags & MFLAG_TITLE) != 0) {
            // The menu caption is always one space above the first one line beneath it.
            y -= singleLineHeight;
            
            Game.drawText(g, x, y, itm.displayLabel, 2);
            y += singleLineHeight * 2;
        }
        
        i = 0;
        
        int backupX = x;
        
        // With render false, the scroll window is still computed so that the change checks below
        // can run.
        if (render) {
            
        if (northDots) {
            Game.drawText(g, x, y,
                    "...", 2);
            y += singleLineHeight;
        } 
        
        itm = onMenu.firstChild;
        while (itm != null) {
            if ((itm.flags & MFLAG_ACTION) == 0) {
                    if (i < firstSelectedIndex) {
                    } else if (i >= (firstSelectedIndex + lineCount)) {
                    } else {                        
                            // Alternate lines slide in from opposite sides
                            if ((i % 2) == 0) {
                                // Even lines are offset right and odd lines left, so the rows
                                // slide in from opposite sides.
                                x = backupX + animOffset;
                            } else {
                                x = backupX - animOffset;   
                            }
                            if ((transitioning) || (fading)) {
                                // The on/off texts come from the node being painted, not from the
                                // submenu shown.
                                itm.drawLabel(g, x, y, this, onMenu.selectedIndex == itm.index, present, transitioning, fading);
                            }
                            y += singleLineHeight;
                    }
                    i++;
            }      
            itm = itm.nextSibling;
        }
        
        if (southDots) {  
            Game.drawText(g, x, y, "^", 2);
        } 
        
        }
        
        // Did something change?
        
        if (scrollOffset != firstSelectedIndex) {
        	rv = 1;
        }
        if (lastState != state) {     
            rv = 1;
        }
	if (lastCurrent != onMenu) {     
            rv = 1;
        }
        
        if (!render) {
            scrollOffset = firstSelectedIndex;
            previousSelected = selectedIndex;
            lastCurrent = onMenu;
            lastState = state;
        }
        
        return rv > 0;
        
    }
    
    /**
     * Must run before paint on each frame. It restarts the slide, saves the scroll state and sets
     * animOffset, all of which paint uses.
     */
    public final boolean draw(Graphics g, 
            int x, int y, int width, int height, 
		   long present, boolean transitioning, boolean fading) {
            boolean rv = false;
        
        // Various things cause the menu to animate
        if (transitioning) {
            // lastCurrent still holds the previous menu here, because drawItems has not yet stored
            // the new one.
            if (fading || lastCurrent != current) {
                animEndTime = present + GAME_ANIMATION_TIME;
                rv = true;
            }
        }
            
        if (drawItems(g, x, y, width, height, present, false, false, false) ) {
            rv = true;
	}
        
	if (transitioning) {
            if (animEndTime > present) {
                // Example: width 176, 300 ms left of 400 gives animOffset 132.
                animOffset = (int) ((animEndTime - present) * width / GAME_ANIMATION_TIME);
            } else {
                animEndTime = 0;
                animOffset = 0;
            }
        }
        
        return rv;
    }
    
    public final void setLabels(String onText, String offText) {
        this.onText = onText;
        this.offText = offText;
    }
    
    /**
     * Render the menu using the previously calculated animation
     * information stored by calling draw.
     * @param g
     * @param x
     * @param y
     * @param width
     * @param height
     * @param present
     * @param transitioning
     * @param fading
     */
    public final void paint(Graphics g, 
            int x, int y, int width, int height, 
		   long present, boolean transitioning, boolean fading) {
        drawItems(g, x, y, width, height, present, transitioning, fading, true);
    }
    
}
