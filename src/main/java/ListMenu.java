/*
 * Implements a keyed, scrollable menu drawn on an MIDP Graphics, in two layouts: menuType 0 is a
 * list with one selectable row per item (plain, text field, choice, slider), and menuType 1 is an
 * icon menu whose wrapped text scrolls by whole lines. Static setters share arrow, border and
 * corner sprites and default fonts across every instance. For each menu, initialize sizes the item
 * arrays, the setTitle and set*Item calls fill them, and layout measures, wraps and positions
 * everything. After that, update advances timers once per frame and paintAt draws the menu.
 * handleKey records at most one pending result, and the next update returns it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
    /**
     * Static and shared by all menus. drawBorder tiles borderSprite by explicit frame numbers, and
     * drawItem tiles cornerSprite across the highlighted list row. A null borderSprite makes
     * drawBorder fall back to plain rectangles.
     */
    public static void setSprites( Animation corner, Animation border )
    {
        cornerSprite = corner;
        borderSprite = border;
    }
    
    /**
     * Only the corner sprite needs advancing here, because drawBorder picks border frames with
     * setFrame on every draw. With no corner sprite set, the call does nothing.
     */
    public static void advanceSprite( int delta )
    {
        if( ( cornerSprite != null) )
            cornerSprite.advance( delta );
    }

    /**
     * initialize passes these defaults to setFonts in this order: main becomes the title font, top
     * becomes labelFont2 (icon menus and text boxes) and bottom becomes the list item font. They
     * must be set before initialize, since setFonts ignores null arguments.
     */
    public static void setMenuFonts( BitmapFont main, BitmapFont top, BitmapFont bottom )
    {
		menuFont = main;
        headerFont = top;
        footerFont = bottom;
    }

    /**
     * Plays each index of the arrow animations to find its tallest frame, then adds 2 px.
     * layoutItems reserves these heights above and below the viewport; for example, frames 7 and 9
     * px tall give an arrow height of 11. Both animations are left on their last index, and
     * resetSelection rewinds them. update, paintAt and resetSelection use the arrows without a
     * null check, so this must run before them.
     */
    public static void setArrowSprites( Animation up, Animation down )
    {
        upArrow = up;
        downArrow = down;
        upArrowHeight = 0;
		for( int a = 0; a < (up.frames).length; a++ )
        {
            up.play( a, -1, true );
			upArrowHeight = Math.max( upArrowHeight, up.currentFrame[3]+2 );
        }
        downArrowHeight = 0;
        for( int a = 0; a < (down.frames).length; a++ )
        {
            down.play( a, -1, true );
			downArrowHeight = Math.max( downArrowHeight, down.currentFrame[3]+2 );
        }
    }
    
////////////////////////////////////////////////////////////////////////////////
    
    private static Animation upArrow, downArrow;
    /**
     * Static, so every menu reserves the same arrow space.
     */
    private static int upArrowHeight, downArrowHeight;
    /**
     * scrollDirection is 0 when still, 1 when moving down and 2 when moving up. scrollOffset is in
     * pixels, scrollRemainder holds milliseconds not yet turned into pixels, and scrollPhase links
     * the key press to its release. The titleScroll fields are scratch registers that scrollTitle
     * reads and writes.
     */
    private int scrollDirection, scrollOffset, scrollRemainder, contentHeight,
        arrowCenterX, upArrowY, downArrowY, scrollPhase, titleScrollX,
        titleScrollDir, titleScrollTimer;

    private static BitmapFont menuFont, headerFont, footerFont;
	private int style;
    private int itemCount;
    /**
     * hasResult marks result as pending until update hands it out. result[0] is the message (1 for
     * an item, 0 for a key) and result[1] is the item style or the key code.
     */
    private boolean hasResult;
    private final int result[] = new int[2];
    /**
     * Key codes for the accept key [0] and cancel key [1]; -1 means none, and updateSoftKeys then
     * adds no touch button.
     */
    private final int softKeys[] = new int[2];
    private int menuX, menuY, menuWidth, menuHeight;
    
    /**
     * Allocates every per-item array with size slots, each marked empty (type -1), so it must come
     * before any set*Item call. It applies style 2 and reads the screen size, which layout needs
     * later. When WetCanvas.checkIntegrity1() reports true, nothing is reset and the menu keeps
     * its previous state.
     */
    public final void initialize( int type, int size, int flags )
    {
        if( ( WetCanvas.checkIntegrity1() ) )
            return;
            
        menuType        = type;

	    selectedIndex   =           -1;
	    scrollDirection =            0;
	    scrollOffset    =            0;
	    alignFlags      =        flags;
	    scrollRemainder =            0;
	    titleAlignFlags =        flags;

		editing         =        false;
		// A type of -1 marks a free slot. setItem clears a slot only when it is not -1, and
		// isSelectable never accepts -1.
		itemType        =   new int[size];
        for( int a = 0; a < size; a++ )
            itemType[a] = -1;
		itemLabel       =   new String[size];
        wrappedLabel    =   new String[size][];
		itemStyle       =   new int[size];
        itemDisabled    =   new int[size]; // disabled items can't be selected
		itemIcon        =   new Image[size][];
        itemImage       =   new Animation[size];
        itemCount       =             size;
        itemValue       = valueCount = inputType = null;   // made again by the first item that needs them
        choiceString    =             null;
        choiceIcon      =             null;
        choiceImage     =             null;
        inputContent    =             null;
	
		hasTitle        =        false;
	    // Direction 1 makes scrollTitle increase the offset, which slides overflowing text to the
	    // left first.
	    titleDirDrawOffset =         1;
        itemDirDrawOffset  =         1;
        softKeys[0]     =           -1;
        softKeys[1]     =           -1;
        
        // A null static font leaves the matching instance font as it was.
        setFonts( menuFont, headerFont, footerFont );
        // Style 2 has no background and puts the title at the screen top.
        applyStyle( 2 );

        viewWidth = Platform.getScreenWidth();
        viewHeight = Platform.getScreenHeight();
        imeHeight = Platform.getSoftKeyBarHeight();
    }
    
    /**
     * Index 0 is the accept key, which fire in icon menus is reported as; index 1 is the cancel
     * key, which always produces a message in list menus.
     */
    public final void setSoftKey( int label, int index )
    {
        softKeys[index] = label;
    }

    public final int  getStyle(                                     ) { return style; }
	/**
	 * Sets the visual flags for one of five presets, then derives the padding from fullscreen.
	 * Style 2 leaves the background colours and hasBorder as they were, and an unknown style
	 * changes no flags but still recomputes the padding and stores the number. Call it before
	 * layout, because the padding feeds contentX and contentWidth.
	 */
	public final void applyStyle( int style )
	{
		switch( style )
		{
			case 1:
			hasBackground = true;		// solid white background
			bgColor1    = 0xffffff;
            bgColor2    = 0xffffff;
			titleBelow  = false;
			hasBorder   = false;
			textColor   = 0x90c0d6;
			fullscreen  = false;
            scrollable  = true;
			break;
			
			case 2:
			hasBackground = false;		// no background
			titleBelow  = true;
			textColor   = 0x1994ec;
			fullscreen  = false;
            scrollable  = true;
			break;
			
			case 3:
			hasBackground = true;		// gradient background
			bgColor1    = 0xccffcc;
            bgColor2    = 0x99ff99;
			titleBelow  = false;
			hasBorder   = true;			// border
			borderColor1 = 0xccccff;
            borderColor2 = 0x9999ff;
			textColor   = 0x1994ec;
			fullscreen  = false;
            scrollable  = true;
			break;
			
            case 4:
			hasBackground = true;		// gradient background
			bgColor1    = 0xccffcc;
            bgColor2    = 0x99ff99;
			titleBelow  = true;
			hasBorder   = true;			// border
			borderColor1 = 0xccccff;
            borderColor2 = 0x9999ff;
			textColor   = 0x1994ec;
			fullscreen  = true;
            scrollable  = false;
			break;
			
            case 5:
			hasBackground = true;		// solid background
			bgColor1    = 0x4ffff9;
            bgColor2    = 0x4ffff9;
			titleBelow  = false;
			hasBorder   = false;
			textColor   = 0x1994ec;
			fullscreen  = true;
            scrollable  = false;            
			break;

            default:
            break;
		}

		// Fullscreen menus draw a 33 px border outside the content (see the 66 px taken off in
		// layoutItems), so they need only 1 px of padding.
		if( ( fullscreen ) )
		{
			paddingX = 1;
			paddingY = 1;
		}
		else
		{
			paddingX = 6;
			paddingY = 6;
		}

        this.style = style;
	}
	
	/**
	 * layoutItems turns titleString into titleLines, so a new label shows only after the next
	 * layout. A null label leaves any titleLines from an earlier layout in place.
	 */
	public final void setTitle( String label, Image icon, int align )
	{
        hasTitle = (label != null) || (icon != null);
		titleString = label;
		titleImage = icon;
		titleAlignFlags = align;
	}
    
	public final void setTitle( String label, Animation animation, int align )
	{
        // The image overload clears titleImage and sets hasTitle from the label alone; the
        // animation then adds to hasTitle.
        setTitle( label, (Image)null, align );
        hasTitle |= (animation != null);
        titleAnimation = animation;
	}

    /** Sets the menu items. For [choice and slider] items, image is arranged:
      * [0]: default | [1]: selected | [2]: disabled | [3]: favored */
	public final void setItem( int index, int type, String label, Image image[], 
        int itemStyle )
	{
        // A slot that is reused is cleared first, which releases its animations and may move the
        // selection. The image array is indexed by state in drawItemIcon (0 default, 1 selected, 2
        // disabled, 3 favored) for list menus; icon menus read only [0].
        if( ( itemType[index] != -1 ) )
            clearItem( index );     // clean old data
            
        itemType[index] = type;
		// This value is reported in result[1] when the item is activated or changed.
		this.itemStyle[index] = itemStyle;

        itemIcon[index] = image;
        itemLabel[index] = label;
	}

    public final void setItemSprite( int index, int type, String label, Animation image,
        int itemStyle )
    {
        setItem( index, type, label, (Image[])null, itemStyle );
        itemImage[index] = image;
    }

    /**
     * Makes a type 3 item. inputType and inputContent are created for every slot the first time
     * any text item is added. The StringBuffer's capacity caps typing, because handleKey inserts
     * only while length < capacity. inputValue is one char buffer shared by all text items; it
     * grows to the largest size and drawItem copies into it.
     */
    public final void setTextItem( int index, int inputStyle, String contents, 
        String hint, Image image[], int size, int itemStyle )
    {
        setItem( index, 3, hint, image, itemStyle );     // text field
        if( ( inputType == null ) )
        {
            inputType = new int[itemCount];
            inputContent = new StringBuffer[itemCount];
        }
        // For example, a size of 0 becomes a two-character field.
        size = Math.max( 2, size );     // to preallocate the array
        if( ( inputValue == null ) || ( size > inputValue.length ) )
            inputValue = new char[size];
        inputContent[index] = new StringBuffer( size );
        // Maps the public input style to the value given to Platform.getKeyChars and checked in
        // drawItem. An unknown style leaves the slot's previous inputType.
        switch( inputStyle )
        {
            case 0: inputType[index] = 0; break;
            case 1: inputType[index] = 1; break;
            case 2: inputType[index] = 3; break;    // drawn with a leading '+'
            case 3: inputType[index] = 2; break;
            default: break;
        }
        if( ( contents != null ) )
            inputContent[index].append( contents );
    }

    public final void setTextItemSprite( int index, int inputStyle, String contents, 
        String hint, Animation image, int size, int itemStyle )
    {
        setTextItem( index, inputStyle, contents, hint, (Image[])null, size, itemStyle );
        itemImage[index] = image;
    }

    /**
     * Makes a type 5 item whose value starts at 0, the index of the shown choice. The value, count
     * and choice arrays are created for all slots on first use. choiceImage is created here but
     * set only by the sprite variant.
     */
    public final void setChoiceItem( int index, String label, Image image[],
        String choices[], Image icons[], int itemStyle )
    {
        setItem( index, 5, label, image, itemStyle );    // choice
		if( ( itemValue == null ) )
		{
			itemValue = new int[itemCount];
			valueCount = new int[itemCount];
		}
		itemValue[index] = 0;
		valueCount[index] = ( choices != null ) ? choices.length : 0;
        if( ( choiceString == null ) )
            choiceString = new String[itemCount][];
        choiceString[index] = choices;
        // The number of values is the larger of the two lists; for example, 3 strings and 4 icons
        // give 4 values, and handleKey wraps the value modulo this count.
        valueCount[index] = Math.max( valueCount[index], ( icons != null ) ? icons.length : 0 );
        if( ( choiceIcon == null ) )
            choiceIcon = new Image[itemCount][];
        choiceIcon[index] = icons;
        if( ( choiceImage == null ) )
            choiceImage = new Animation[itemCount];
    }

    public final void setChoiceItemSprite( int index, String label, Animation image,
        String choices[], Animation icons, int itemStyle )
    {
        setChoiceItem( index, label, (Image[])null, choices, (Image[])null, itemStyle );
        // Each animation index of icons counts as one more possible value.
        valueCount[index] = Math.max( valueCount[index], ( icons != null ) ? (icons.frames).length : 0 );
        itemImage[index] = image;
        choiceImage[index] = icons;
    }

    /**
     * Makes a type 4 item whose value runs from 0 to maxItems.
     */
    public final void setSliderItem( int index, String label, Image image[],
        int defaultValue, int maxItems, int itemStyle )
    {
        setItem( index, 4, label, image, itemStyle );    // slider

		if( ( itemValue == null ) )
        {
			itemValue = new int[itemCount];
			valueCount = new int[itemCount];
        }
		itemValue[index] = defaultValue;
		// For example, maxItems 5 gives valueCount 6, so values 0..5 and five bars in drawItem.
		valueCount[index] = maxItems + 1;    // to number of items we add the "default" value
    }

    public final void setSliderItemSprite( int index, String label, Animation image,
        int defaultValue, int maxItems, int itemStyle )
    {
        // When WetCanvas.checkIntegrity1() reports true, the slot is left unchanged.
        if( ( WetCanvas.checkIntegrity1() ) )
            return;
            
        setSliderItem( index, label, (Image[])null, defaultValue, maxItems, itemStyle );
        itemImage[index] = image;
    }

    /** Remove an item from the menu and leaves the list ready to a new element.
      * If the item we removed was selected then we move the cursor to the
      * next selectable item. */
    private void clearItem( int index )
    {
        // move cursor to another item (if needed)
        if( ( itemType[index] != -1 ) )
            if( selectedIndex == index )
            {
                // Moves the selection to the next selectable item; if that search wraps to an
                // index below this one, it takes the previous selectable item instead, so the
                // cursor prefers to move downward without wrapping.
                selectedIndex = findNextSelectable( index );
                if( selectedIndex < index )
                    selectedIndex = findPrevSelectable( index );
            }

        // clean old data
        if( ( itemIcon != null ) )  itemIcon[index]         = null;
        if( ( choiceIcon != null ) )    choiceIcon[index]   = null;
        if( ( itemImage != null ) )
            if( ( itemImage[index] != null ) )
            {
                // The menu calls release on the animations it was given, so it treats them as its
                // own once they are passed to a set*Item call.
                itemImage[index].release();
                itemImage[index] = null;
            }
        if( ( choiceImage != null ) )
            if( ( choiceImage[index] != null ) )
            {
                choiceImage[index].release();
                choiceImage[index] = null;
            }
        itemLabel[index]    = null;
        // Both label forms are dropped, so the next label is wrapped again at the next layout.
        wrappedLabel[index] = null;
        itemType[index]     = -1;
        if( ( choiceString != null ) )
            choiceString[index] = null;
    }
	
	/**
	 * Each non-null font replaces the current one and caches its height for layout; null keeps the
	 * current font.
	 */
	public final void setFonts( BitmapFont titleFont, BitmapFont labelFont, BitmapFont itemFont )
	{
		if( titleFont != null )
        {
        	labelFont1 = titleFont;
		    labelFont1Height = titleFont.getHeight();
        }
		if( labelFont != null )
        {
        	labelFont2 = labelFont;
		    labelFont2Height = labelFont.getHeight();
        }
		if( itemFont != null )
        {
            textLabelFont = itemFont;
            textLabelHeight = itemFont.getHeight();
        }
	}
	
	/**
	 * Works in three passes: it measures every item, stacks the items vertically, and then decides
	 * whether to reserve room for scroll arrows. It consumes itemLabel into wrappedLabel, so a
	 * later layout reuses the wrapped lines; to change a label, call setItem again. menuY comes
	 * from the last layout call. The method ends by making the selection valid and scrolling to
	 * it.
	 */
	public final void layoutItems( int availWidth, int availHeight )
	{
		if( ( fullscreen ) )
		{
			// Leaves 33 px on each side for the border, matching the offsets in paintAt.
			availWidth  -= 66;      // room for the border
			availHeight -= 66;
		}
        menuWidth = availWidth;
		menuHeight = availHeight;
		contentX = paddingX;
		// For example, availWidth 176 with 6 px padding gives contentX 6 and contentWidth 164.
		contentWidth = availWidth - (paddingX << 1);
		
		// Prepare title sizes
        if( ( hasTitle ) )
		{
			int iconWidth = 0, iconHeight = 0, titleWidth;
            if( ( titleImage != null ) )
            {
                // 8 px of gap follows the icon. When both an image and an animation are set, the
                // animation's first frame size wins.
                iconWidth = titleImage.getWidth()+8;
                iconHeight = titleImage.getHeight();
			}
            if( ( titleAnimation != null ) )
            {
                iconWidth = titleAnimation.currentFrame[2]+8;
                iconHeight = titleAnimation.currentFrame[3];
            }
            titleIconWidth = iconWidth;
			// The title is 8 px taller than the larger of the font and the icon.
			titleHeight = Math.max( labelFont1Height, iconHeight )+8;
			titleWidth = iconWidth; // total title width (w/ icon)
            
            // A title below the menu spans the whole screen width; otherwise it spans the menu
            // width.
            int titleAreaWidth = titleBelow ? viewWidth : menuWidth;
            int titleTextWidth = 0;
            boolean useTxt = false;
            if( ( titleString != null ) )
                titleLines = new String[] { titleString };
            if( ( titleLines != null ) )
            {
                for( int t = 0; t < titleLines.length; t++ )
                {
                    String l = titleLines[t];
                    titleTextWidth = Math.max( titleTextWidth, labelFont1.stringWidth(l) );
                }
                useTxt = true;
                titleString = null; // it's no longer useful
            }
            if( useTxt )    // is there some text to be drawn ?
            {
                // The text is clamped to the space left after the icon, plus 8 px of margin;
                // update scrolls any text that overflows. For example, area 176, icon 16+8 and
                // text 200 give min(200, 144) + 8 = 152.
                this.titleTextWidth = Math.min( titleTextWidth, titleAreaWidth - titleWidth - 8 )+8;
                titleWidth += this.titleTextWidth;
            }
            else this.titleTextWidth = 0;
            
			titleX = 0;
			// Bit 1 of the title flags centres the title inside its area.
			if( (titleAlignFlags & 1) != 0 )    // centered horizontally
				titleX = (titleAreaWidth - titleWidth) >> 1;
		}
		else titleHeight = 0;
		
		// Content starts below the title, with padding added only when the title is at the screen
		// top; with no title, only the padding is used.
		int top = hasTitle ? (titleHeight+(titleBelow ? paddingY : 0)) : paddingY;
		contentY = top;
		// Y of the soft key bar's top edge, which the content must stay above.
		int softKeyHeight = viewHeight-imeHeight;
		// The viewport height without arrows, limited both by the menu's bottom padding and by the
		// soft key bar.
		int scrollAreaHeight = Math.min( (menuY+menuHeight)-contentY-paddingY, softKeyHeight-contentY );
		// The viewport height with arrows, which takes both arrow heights away from the same
		// limits.
		int scrollingHeight = Math.min( ((menuY+menuHeight)-paddingY-downArrowHeight), softKeyHeight )-contentY-upArrowHeight;
        int maxWidth = 0, maxHeight = 0;
        boolean imageLabel = false, editLabel = false;

        // 1) calculate items size
        if( menuType == 0 )     // list: all items share the biggest icon size
        {
            // In a list, every row uses the largest icon over all items, all four state images,
            // every animation index and every choice icon height, so all rows line up.
            for( int a = 0; a < itemCount; a++ )
            {
                Image iconsArray[];
                if( (iconsArray = itemIcon[a]) != null )
                    for( int t = 0; t < iconsArray.length; t++ )
                        if( iconsArray[t] != null )
                        {
                            maxWidth = Math.max( maxWidth, iconsArray[t].getWidth()+8 );
                            maxHeight = Math.max( maxHeight, iconsArray[t].getHeight()+8 );
                        }
                Animation itemActor;
                if( (itemActor = itemImage[a]) != null )
                    for( int f = 0; f < (itemActor.frames).length; f++ )
                    {
                        itemActor.play( f, -1, true );
                        maxWidth = Math.max( maxWidth, itemActor.currentFrame[2]+8 );
                        maxHeight = Math.max( maxHeight, itemActor.currentFrame[3]+8 );
                    }
                // Any text field makes every list row taller to hold the edit box.
                editLabel |= (itemType[a] == 3);
                // Choice and slider items need the per-item value column widths that are created
                // below.
                imageLabel |= (itemType[a] == 4) || (itemType[a] == 5);
                if( itemType[a] == 5 )
                {
                    if( (iconsArray = choiceIcon[a]) != null )
                        for( int t = 0; t < iconsArray.length; t++ )
                            if( iconsArray[t] != null )
                                maxHeight = Math.max( maxHeight, iconsArray[t].getHeight()+8 );
                    Animation choiceActor;
                    if( (choiceActor = choiceImage[a]) != null )
                        for( int f = 0; f < (choiceActor.frames).length; f++ )
                        {
                            choiceActor.play( f, -1, true );
                            maxHeight = Math.max( maxHeight, choiceActor.currentFrame[3]+8 );
                        }
                }
            }
        }
        // Four ints per item at index a<<2: x, y, width and height, all relative to the content
        // origin.
        itemBounds = new int[itemCount<<2];
        itemLabelX = new int[itemCount];
        itemWidth = new int[itemCount];
        if( (menuType == 1) )
            itemIconHeight = new int[itemCount];
        if( imageLabel )
        {
            choiceIconWidth = new int[itemCount];
            choiceTextWidth = new int[itemCount];
        }
        // List rows are at least as tall as the text plus 8. For example, a 16 px icon gives
        // maxHeight 24 and a 10 px font gives 18, so itemHeight is 24. A text field adds
        // labelFont2Height + 4 + 5 for the box, which makes 45 with a 12 px font.
        if( menuType == 0 )
        {
            itemHeight = Math.max( maxHeight, textLabelHeight+8 );
            if( editLabel )
            {
                fieldSpacing = labelFont2Height+4+5; // 4px for the border
                itemHeight += fieldSpacing;
            }
        }
        else itemHeight = labelFont2Height+4;   // icon menus scroll by lines
        for( int a = 0; a < itemCount; a++ )    // number of items in the menu
        {
            int itemMaxWidth = 0;
            int itemMaxHeight = 0;
            if( menuType == 0 )         // same width and height for each item (list)
            {
                itemMaxWidth = maxWidth;
                itemMaxHeight = maxHeight;
            }
            else
            {
                // Icon menus size each item by its own first image or the animation's current
                // frame; an animation overrides the image.
                if( ( itemIcon[a] != null ) )   // width and height from the icon
                {
                    itemMaxWidth = itemIcon[a][0].getWidth()+8;
                    itemMaxHeight = itemIcon[a][0].getHeight();
                }
                if( ( itemImage[a] != null ) )
                {
                    itemMaxWidth = itemImage[a].currentFrame[2]+8;
                    itemMaxHeight = itemImage[a].currentFrame[3];
                }
            }
            // The label starts right after the icon column.
            itemLabelX[a] = itemMaxWidth;
            int itemSize = 0;
            // A choice item reserves a column for its widest icon and one for its widest string
            // plus 8 px.
            if( itemType[a] == 5 )
            {
                int iconMaxWidth = 0;
                if( (choiceIcon[a] != null) )
                    for( int t = 0; t < choiceIcon[a].length; t++ )
                        if( choiceIcon[a][t] != null )
                            iconMaxWidth = Math.max( iconMaxWidth, choiceIcon[a][t].getWidth()+8 );
                Animation img;
                if( (img = choiceImage[a]) != null )
                    for( int f = 0; f < (img.frames).length; f++ )
                    {
                        img.play( f, -1, true );
                        iconMaxWidth = Math.max( iconMaxWidth, img.currentFrame[2]+8 );
                    }
                choiceIconWidth[a] = iconMaxWidth;
                int textMaxWidth = 0;   // now, the text in the choice element
                if( choiceString[a] != null )
                {
                    for( int t = 0; t < choiceString[a].length; t++ )
                    {
                        String l;
                        if( (l = choiceString[a][t]) != null )
                            textMaxWidth = Math.max( textMaxWidth, textLabelFont.stringWidth(l) );
                    }
                    textMaxWidth += 8;
                }
                choiceTextWidth[a] = textMaxWidth;
                itemSize = iconMaxWidth + textMaxWidth;
            }
            if( itemType[a] == 4 )
            {
                // Each bar is 9 px wide on a 10 px pitch, plus margins. For example, valueCount 6
                // gives 5 bars and a width of 9 + 40 + 8 = 57.
                int tempWidth = 9+((valueCount[a]-2)*10)+8;
                choiceIconWidth[a] = tempWidth;
                choiceTextWidth[a] = 0;
                itemSize += tempWidth;
            }
            // iconLines is how many text lines the icon covers beside the wrapped text. For
            // example, a 30 px icon with 16 px lines gives (29/16) + 1 = 2.
            int iconWidth = 0, iconLines = 0;
            if( menuType == 1 )
            {
                if( ( itemIcon[a] != null ) )
                {
                    iconWidth = itemIcon[a][0].getWidth()+8;
                    iconLines = ((itemIcon[a][0].getHeight()-1) / (labelFont2Height+4))+1;
                }
                if( ( itemImage[a] != null ) )
                {
                    iconWidth = itemImage[a].currentFrame[2]+8;
                    iconLines = ((itemImage[a].currentFrame[3]-1) / (labelFont2Height+4))+1;
                }
                itemIconHeight[a] = iconLines;
            }
            if( menuType == 0 )
                itemSize += itemMaxWidth;
            // Without a new label, the lines wrapped by an earlier layout are reused.
            String label[] = wrappedLabel[a];
            if( ( itemLabel[a] != null ) )  // there is a label 
            {
                if( menuType == 0 )
                    label = new String[] { itemLabel[a] };
                else
                {
                    int middleSize = contentWidth-8-itemSize;
                    // wrapFont must be set before the private wrapText runs, because wrapText
                    // reads it and clears it at the end.
                    wrapFont = (menuType == 0) ? textLabelFont : labelFont2;
                    // The first iconLines lines are wrapped iconWidth narrower so the icon sits
                    // beside them.
                    label = wrapText( itemLabel[a], middleSize, iconWidth, iconLines, true );
                }           
            }
            if( label != null ) 
            {
                int middleSize = 0;
                for( int t = 0; t < label.length; t++ )
                {
                    String l = label[t];
                    // Lines beside the icon count the icon's width as well.
                    int lineWidth = (menuType == 0) ? textLabelFont.stringWidth(l)
                        : labelFont2.stringWidth(l);
                    if( t < iconLines )
                        lineWidth += iconWidth;
                    middleSize = Math.max( middleSize, lineWidth );
                }
                middleSize = Math.min( middleSize, contentWidth-itemSize-8 );
                itemWidth[a] = middleSize+8;
                itemSize += itemWidth[a];
                // A list row's text needs one line plus 8; an icon menu item needs every wrapped
                // line at the font height plus 4.
                int validLines = (menuType == 0) ? (textLabelHeight+8)
                    : (labelFont2Height*label.length + 4*label.length);
    			itemMaxHeight = Math.max( itemMaxHeight, validLines );
                itemLabel[a] = null;
                wrappedLabel[a] = label;
            }
            else
                if( ( itemIcon[a] == null ) && ( itemImage[a] == null ) )
                    itemMaxHeight = 0;
            if( (menuType == 1) && (label == null) )
                itemSize += itemMaxWidth;
            // Choice and slider rows take the full width, so drawItem can right-align their value
            // widgets.
            if( ( (itemType[a] == 5) || (itemType[a] == 4) ) )
                itemSize = contentWidth;
            // Every visible list row gets the uniform itemHeight, which selectItem relies on when
            // it divides offsets by itemHeight.
            if( (menuType == 0) && (itemMaxHeight > 0) )
                itemMaxHeight = itemHeight;
            itemBounds[(a<<2)+2] = itemSize;
            itemBounds[(a<<2)+3] = itemMaxHeight;
        }
		// Bit 1 of alignFlags centres each item by its measured width; otherwise x stays 0.
		for( int a = 0; a < itemCount; a++ )    // center items horizontally
            if( (alignFlags & 1) != 0 )
                itemBounds[a<<2] = (contentWidth-itemBounds[(a<<2)+2])>>1;

        // The first pass uses the viewport without arrows. A second pass reserves arrow space and
        // places the arrows when the content is taller than the viewport, or when a scrollable
        // menu still fits at least three rows with arrows. The second pass always ends the loop.
        boolean needRePass = false;
        do
        {
            if( needRePass )    // leave room for the scroll arrows
            {
                // The up arrow is centred in the band above the content, and the down arrow in the
                // band below the viewport.
                contentY = top + upArrowHeight;
                viewHeight2 = scrollingHeight;
                arrowCenterX = menuWidth >> 1;
                upArrowY = contentY - upArrowHeight + (upArrowHeight >> 1);
                downArrowY = contentY+viewHeight2+(downArrowHeight >> 1);
            }
            else viewHeight2 = scrollAreaHeight;
            if( menuType == 1 )     // icon menus show whole lines only
            {
                // Icon menus keep a 4 px margin at top and bottom, round the viewport down to
                // whole lines and split the leftover above. For example, 100 - 8 = 92 with 16 px
                // lines gives contentY += 6 and a viewport of 80.
                contentY += 4;
                viewHeight2 -= 8;
                int lineHeight = labelFont2Height+4;
                contentY += (viewHeight2 % lineHeight) >> 1;
                viewHeight2 = viewHeight2 / lineHeight * lineHeight;
            }

			// 2) place items in context
			int totalHeight = 0;            
			// In icon menus the running total is rounded up to whole lines, so each item starts on
			// a line boundary; for example, 20 becomes 32 with 16 px lines.
			for( int a = 0; a < itemCount; a++ )
			{
				itemBounds[(a<<2)+1] = totalHeight;
				totalHeight += itemBounds[(a<<2)+3];
                if( (menuType == 1) && (totalHeight != 0) )
                    totalHeight = ((totalHeight-1) / (labelFont2Height+4)+1) * (labelFont2Height+4);
			}
            // contentHeight is the bottom of the last item; with no items it keeps its previous
            // value.
            if( itemCount > 0 )
			    contentHeight = itemBounds[((itemCount-1)<<2)+1] + itemBounds[((itemCount-1)<<2)+3];
			
			// 3) ok, re-pass?
			if( needRePass )
                needRePass = false;
			else if( contentHeight > viewHeight2 )
                needRePass = true;
            else if( scrollable )
            {
                // Even when the content fits, a scrollable menu gets arrows once the arrow layout
                // still holds three rows or lines.
                if( (menuType == 0) && (scrollingHeight/itemHeight >= 3) )
                    needRePass = true;
                else if( (menuType == 1) && (scrollingHeight/(labelFont2Height+4) >= 3) )
                    needRePass = true;
            }
        } while( needRePass );
		
		// In icon menus itemHeight is one line, so this counts lines rather than items.
		itemsPerPage = viewHeight2 / itemHeight;
		
		// A selection of -1 becomes 0. The next selectable item after it is found, then the
		// previous selectable item from there: with items 0–2 all selectable, next gives 1 and
		// previous gives 0 again. With no selectable item, both searches return -1.
		if( selectedIndex == -1 )
            selectedIndex = 0;
		selectedIndex = findNextSelectable( selectedIndex );
		if( selectedIndex != -1 )
            selectedIndex = findPrevSelectable( selectedIndex );
		// Scrolling restarts from the top, and selectItem then moves the view to the selection.
		scrollOffset = 0;
        if( selectedIndex != -1 )
            selectItem( selectedIndex );
	}
	
	/**
	 * Stores the origin that paint uses and that layoutItems reads through menuY, then lays out.
	 */
	public final void layout( int x, int y, int width, int height )
	{
		menuX = x;
		menuY = y;
		layoutItems( width, height );
	}

    /**
     * Rebuilds the touch buttons, stops any scrolling, restarts the title scroll timer and rewinds
     * both arrows to index 0. The arrow sprites must already be set.
     */
    public final void resetSelection()
    {
        updateSoftKeys();
	    scrollDirection = 0;
        titleTimerDrawOffset = 0;
        upArrow.play( 0, -1, true );
        downArrow.play( 0, -1, true );
    }
	
	/**
	 * Call once per frame with the elapsed milliseconds. It returns the pending result once and
	 * then null until handleKey records another. The same array object is returned every time, so
	 * its contents change with the next result.
	 */
	public final int[] update( int delta )
	{
        // The timer for the blinking item runs only after setScrollSteps.
        if( ( scrolls != null ) )
            scrollTime += delta;

        // zoomLevel counts down from 500 ms, set by resetZoom. While it is positive, paintAt draws
        // a growing box and handleKey ignores keys.
        if( ( fullscreen ) && (zoomLevel > 0) )
            zoomLevel = Math.max( 0, zoomLevel-delta );

        // caretTime counts down the 750 ms after a keystroke. While it is positive, pressing the
        // same key again cycles that key's characters and the cursor is hidden.
        if( ( caretActive ) && (caretTime > 0) )
            caretTime -= delta;

        cursorPhase += delta;
        // handleKey clears caretActive on a keystroke, so the countdown skips the frame that
        // follows it.
        caretActive = true;

        // 1 = down, 2 = up
        boolean movingContent = (scrollDirection != 0) && (contentHeight > viewHeight2);
        if( movingContent )
		{
            // Scrolls one line every 300 ms and keeps leftover milliseconds. For example, with 16
            // px lines and delta 50: 50*16/300 = 2 px, then 2*300/16 = 37 ms are used and 13 ms
            // carry over.
            scrollRemainder += delta;
			// add the pixels we advanced (one line every 300 ms)
			int pixelsAdvanced = scrollRemainder * (labelFont2Height+4) / 300;
			scrollRemainder -= pixelsAdvanced * 300 / (labelFont2Height+4);
			
			if( scrollDirection == 2 )
				scrollOffset -= pixelsAdvanced;
			else if( scrollDirection == 1 )
				scrollOffset += pixelsAdvanced;
			
            // If the key was already released (phase 2) before this first step, scrolling stops
            // after this one step; otherwise phase 1 lets the release stop it.
            if( scrollPhase == 2 )
                scrollDirection = 0;
            else scrollPhase = 1;
            
			// Keeps the offset between 0 and contentHeight - viewHeight2.
			scrollOffset = Math.max( scrollOffset, 0 );
			int maxScrollOffset = contentHeight-viewHeight2;
			scrollOffset = Math.min( scrollOffset, maxScrollOffset );
		}

        if( ( hasTitle ) )
		{
            // 2) check the title (advance actors, scroll title text)
            if( titleAnimation != null )
                titleAnimation.advance( delta );
            String t[] = null;
            if( ( titleLines != null ) )
                t = titleLines;
			if( t != null )
			{
				// scrollTitle works on the shared titleScroll fields, so the title's state is
				// copied in and saved back; item labels use the same fields through
				// itemTimerScroll.
				titleScrollTimer = titleTimerDrawOffset;
				titleScrollX = titleDrawOffset;
				titleScrollDir = titleDirDrawOffset;
				// The visible width is titleTextWidth less the 8 px margin added in layout.
				scrollTitle( delta, labelFont1.stringWidth(t[0]), titleTextWidth-8 );
				titleDrawOffset = titleScrollX;
				titleDirDrawOffset = titleScrollDir;
                titleTimerDrawOffset = titleScrollTimer;
			}
		}
        
        // 3) for each item
        for( int a = 0; a < itemCount; a++ )
        {
            // Every item's animations advance, not only the selected one's.
            if( ( itemImage[a] != null ) )      itemImage[a].advance( delta );
            if( ( choiceImage != null ) )
                if( ( choiceImage[a] != null ) )    choiceImage[a].advance( delta );
            
            // only the selected item have its labels scrolling
            if( a != selectedIndex ) continue;
            if( wrappedLabel[a] == null ) continue;
            
			itemTimerScroll( delta, a );
        }
        
        upArrow.advance( delta );
        downArrow.advance( delta );
        // In icon menus an arrow shows index 2 while content moves in its direction and index 0
        // otherwise. In lists, handleKey plays index 1 once on a move, and the arrow returns to 0
        // when that finishes.
        if( menuType == 1 )
        {
            int arrowFrame = (scrollDirection == 2) ? 2 : 0;
            if( arrowFrame != upArrow.currentIndex() )
                upArrow.play( arrowFrame, -1, true );
            arrowFrame = (scrollDirection == 1) ? 2 : 0;
            if( arrowFrame != downArrow.currentIndex() )
                downArrow.play( arrowFrame, -1, true );
        }
        else
        {
            if( upArrow.isFinished() )
                upArrow.play( 0, -1, true );
            if( downArrow.isFinished() )
                downArrow.play( 0, -1, true );
        }
        
        // The result is handed out once; handleKey accepts keys again only after this.
        if( ( hasResult) )
        {
		    hasResult = false;
		    return result;
        }
		return null;
	}

    // scrolls the label of the selected item (uses the same functions as titles)
    private void itemTimerScroll( int delta, int a )
    {
		// Same scheme as the title but for the selected list item: measured with the list font and
		// limited to the label width less 8. The timer is saved even when there is no label.
		titleScrollTimer = itemTimerDrawOffset;
		String t[] = null;
		if( ( wrappedLabel[a] != null ) )
            t = wrappedLabel[a];
		if( t != null )
		{
			titleScrollX = itemDrawOffset;
			titleScrollDir = itemDirDrawOffset;
			scrollTitle( delta, textLabelFont.stringWidth(t[0]), itemWidth[a]-8 );
			itemDrawOffset = titleScrollX;
			itemDirDrawOffset = titleScrollDir;
		}
		itemTimerDrawOffset = titleScrollTimer;
    }
	
    public final void paint( Graphics g ) { paintAt( g, menuX, menuY ); }

	/**
	 * Draws in this order: the zoom box if zooming (and nothing else), the title band, the
	 * background, the border, the title contents, the items clipped to the viewport, then the
	 * arrows with the caller's clip. The caller's clip is restored at the end.
	 */
	public final void paintAt( Graphics g, int x, int y )
	{
		if( ( fullscreen ) )
		{
			// Moves inside the 33 px border that layout reserved.
			x += 33;    // skip the border
			y += 33;
		}
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int titleAreaX = 0, titleAreaY = 0, titleAreaWidth = 0, titleAreaHeight = 0;
        int bx = x, by = y, wd = menuWidth, ht = menuHeight;
		// The box grows as zoomLevel falls: its size is reduced by (size - 66) * zoomLevel / 500
		// and the box stays centred. For example, a width of 176 at zoomLevel 250 gives a border
		// box 154 wide with a fill 88 wide.
		if( ( fullscreen ) && (zoomLevel > 0) )
		{
            int blockx = bx-33;
            int blocky = by-33;
            wd += 66;
			ht += 66;
            int shrink = (wd-66)*zoomLevel / 500;
            blockx += shrink / 2;
            int blockwidth = wd - shrink;
            
            shrink = (ht-66)*zoomLevel / 500;
            blocky += shrink / 2;
            int blockheight = ht - shrink;
            fillGradientRect( g, blockx+33, blocky+33, blockwidth-66, blockheight-66,
                0x4ffff9, 0x4ffff9, 1 );
            drawBorder( g, blockx, blocky, blockwidth, blockheight );

			return;
		}
        
		// A title below the menu sits at the screen origin with the full screen width; otherwise
		// it sits at the menu origin with the menu width.
		if( ( hasTitle ) )
		{
			if( ( titleBelow ) )
            {
                titleAreaX = 0;
                titleAreaY = 0;
                titleAreaWidth = viewWidth;
            }
			else
            {
                titleAreaX = x;
                titleAreaY = y;
                titleAreaWidth = menuWidth;
            }
			titleAreaHeight = titleHeight;
		}
        
		// if there is a border and a title, draw the title because the border is above it
		if( ( hasTitle ) && ( hasBorder ) )
		{
            // With a border, the title band is filled with the border colours and the background
            // then starts below it.
            g.setClip( titleAreaX, titleAreaY, titleAreaWidth, titleAreaHeight );
			fillGradientRect( g, titleAreaX, titleAreaY, titleAreaWidth, titleAreaHeight, borderColor1, borderColor2, 2 );
            by += titleAreaHeight;
            ht -= titleAreaHeight;
		}
		if( ( hasBackground ) )
		{
            g.setClip( bx, by, wd, ht );
			fillGradientRect( g, bx, by, wd, ht, bgColor1, bgColor2, 1 );
		}
		if( ( fullscreen ) )
		{
            // When the title is inside the menu, the border box grows back upward to enclose it.
            if( !( titleBelow ) && ( hasBorder ) )  // the border also surrounds the title
            {
                by -= titleAreaHeight;
                ht += titleAreaHeight;
            }
            wd += 66;   ht += 66;
			drawBorder( g, bx-33, by-33, wd, ht );
		}
        
        int offsetY = y;
        if( ( hasTitle ) )
		{
            // Index -2 tells drawItemIcon and drawItemText to draw the title.
            int tx = titleAreaX + titleX;
            g.setClip( tx, titleAreaY, titleAreaWidth, titleHeight );
            drawItemIcon( g, -2, tx, titleAreaY, titleIconWidth, titleAreaHeight );
            drawItemText( g, -2, tx+titleIconWidth, titleAreaY, titleTextWidth, titleAreaHeight );
            offsetY += titleHeight;
		}
        
        g.setClip( x, offsetY, menuWidth, menuHeight-titleHeight );
		// Bit 2 of alignFlags centres shorter content vertically in the viewport.
		if( ((alignFlags & 2) != 0) && (contentHeight < viewHeight2) )
			y += (viewHeight2-contentHeight) >> 1;     // center vertically
        
		if( menuType == 0 )
		{
			// Lists draw only rows that lie completely inside the viewport; rows that are partly
			// visible are skipped.
			for( int a = 0; a < itemCount; a++ )
			{
				int cx = x+contentX + itemBounds[a<<2];
				int cy = itemBounds[(a<<2)+1] - scrollOffset;
				int cw = itemBounds[(a<<2)+2];
				int ch = itemBounds[(a<<2)+3];
                if( (cy >= 0) && (cy+ch <= viewHeight2) )
                {
                    cy += y+contentY;
                    g.setClip( x+contentX, y+contentY, contentWidth, viewHeight2 );
                    drawItem( g, a, cx, cy, cw, ch, x );
                }
			}
		}
        else if( menuType == 1 )
		{
			// Icon menus draw every item that touches the viewport and rely on the clip to cut off
			// partial lines.
			for( int a = 0; a < itemCount; a++ )
			{
				int cx = contentX + itemBounds[a<<2];
				int cy = contentY + itemBounds[(a<<2)+1] - scrollOffset;
				int cw = itemBounds[(a<<2)+2];
				int ch = itemBounds[(a<<2)+3];
                if( (cy+ch >= contentY) && (cy < contentY+viewHeight2) )
                {
                    g.setClip( x+contentX, y+contentY, contentWidth, viewHeight2 );
                    drawItem( g, a, x+cx, y+cy, cw, ch, x );
                }
			}
		}
        // An arrow shows when there is more content in its direction, or while it plays its index
        // 1 press feedback.
        boolean upAnimating = scrollOffset > 0, downAnimating = (scrollOffset+viewHeight2 < contentHeight );
		upAnimating |= upArrow.currentIndex() == 1;
        downAnimating |= downArrow.currentIndex() == 1;
		if( upAnimating )
        {
            int ux = x + arrowCenterX;
            int uy = y + upArrowY;
            ux -= (upArrow.currentFrame[2] >> 1);
            uy -= (upArrow.currentFrame[3] >> 1);
            // Arrows sit outside the content clip, so the caller's clip is restored before drawing
            // them.
            g.setClip( clipX, clipY, clipWidth, clipHeight );
            upArrow.draw( g, ux+upArrow.currentFrame[0], uy+upArrow.currentFrame[1] );
        }
		if( downAnimating )
        {
            int dx = x + arrowCenterX;
            int dy = y + downArrowY;
            dx -= (downArrow.currentFrame[2] >> 1);
            dy -= (downArrow.currentFrame[3] >> 1);
            g.setClip( clipX, clipY, clipWidth, clipHeight );
            downArrow.draw( g, dx+downArrow.currentFrame[0], dy+downArrow.currentFrame[1] );
        }
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
	
	/**
	 * type 0 is a press, 1 a release and 3 a soft key or command. Any resulting message is stored
	 * as a pending result: msg 1 reports the selected item's style and msg 0 reports the key. Keys
	 * are ignored while a result is pending or while the zoom runs.
	 */
	public final void handleKey( int key, int type )
	{
		if( ( fullscreen ) && (zoomLevel > 0) ) return;
        int msg = -1;
		if( ( !hasResult ) )
		{
			switch( type )
			{
				case 0:     // key pressed
                {
                    // The game action is compared with KEY_NUM2/4/5/6/8 for up, left, fire, right
                    // and down.
                    int keyCode = Platform.getGameAction( key );
                    if( ( editing ) )
                    {
                        char textValue[];
                        // Multi-tap: pressing the same key again within 750 ms replaces the
                        // character before the caret with that key's next character, cycling
                        // through them. Otherwise the key's first character is inserted while the
                        // buffer has room. For example, a key with a, b and c pressed three times
                        // quickly gives c.
                        if( (textValue = Platform.getKeyChars( key, inputType[selectedIndex] )) != null )
                        {
                            if( ( key == lastKey ) && (caretTime > 0) && (textValue.length > 1) && (caretPos > 0) )
                            {
                                charPos++;
                                if( charPos >= textValue.length )
                                    charPos = 0;
                                inputContent[selectedIndex].setCharAt( caretPos-1, textValue[charPos] );
                            }
                            else if( inputContent[selectedIndex].length() < inputContent[selectedIndex].capacity() )
                            {
                                charPos = 0;
                                inputContent[selectedIndex].insert( caretPos, textValue[charPos] );
                                caretPos++;
                            }
                            caretTime = 750;
                            caretActive = false;
                        }
                        else if( keyCode == Canvas.KEY_NUM4 )    // left
                            caretPos = Math.max( caretPos-1, 0 );
                        else if( keyCode == Canvas.KEY_NUM6 )    // right
                            caretPos = Math.min( caretPos+1, inputContent[selectedIndex].length() );
                        else if( keyCode == Canvas.KEY_NUM5 )    // fire
                            setEditing( !(editing) );
                        else if( (key == 8) && (caretPos > 0) )
                            inputContent[selectedIndex].deleteCharAt( --caretPos );
                        lastKey = key;      // any other key ends the cycling of a key's characters
                        // While editing, keys never move the selection.
                        break;
                    }
                    if( ( menuType == 0 ) && (selectedIndex != -1) )
                    {
                        // Left and right change the value of enabled choice and slider items. A
                        // slider clamps to 0..valueCount-1, while a choice wraps: value 0 with 3
                        // choices and left gives (-1 + 3) % 3 = 2. Only an actual change is
                        // reported.
                        if( ( itemType[selectedIndex] == 4 ) || (itemType[selectedIndex] == 5) )
                            if( itemDisabled[selectedIndex] != 1 )
                            {
                                int prevValue = itemValue[selectedIndex];
                                if( keyCode == Canvas.KEY_NUM4 )
                                    itemValue[selectedIndex]--;
                                else if( keyCode == Canvas.KEY_NUM6 )
                                    itemValue[selectedIndex]++;
                            
                                if( itemType[selectedIndex] == 4 )
                                    itemValue[selectedIndex] = Math.max( Math.min( itemValue[selectedIndex], valueCount[selectedIndex]-1 ), 0 );
                                else
                                    itemValue[selectedIndex] = (itemValue[selectedIndex]+valueCount[selectedIndex])%valueCount[selectedIndex];
                                if( itemValue[selectedIndex] != prevValue )
                                    msg = 1;
                            }
                    }
                    // Fire reports plain items (type 0), steps choice and slider values with
                    // wrap-around (a slider at its maximum goes back to 0), and toggles editing on
                    // text fields, reporting when editing ends. In icon menus fire is reported as
                    // the first soft key.
                    if( keyCode == Canvas.KEY_NUM5 )    // fire on button!
                    {
                        if( menuType == 0 )
                        {
                            if( selectedIndex != -1 )
                                if( itemDisabled[selectedIndex] != 1 )
                                {
                                    if( itemType[selectedIndex] == 0 )
                                        msg = 1;
                                    else if( (itemType[selectedIndex] == 5) || (itemType[selectedIndex] == 4) )
                                    {
                                        itemValue[selectedIndex] = (itemValue[selectedIndex] + 1) % valueCount[selectedIndex];
                                        msg = 1;
                                    }
                                    else if( itemType[selectedIndex] == 3 )
                                    {
                                        setEditing( !(editing) );
                                        if( !editing )
                                            msg = 1;
                                    }
                                }
                        }
                        else
                        {
                            msg = 0;
                            key = softKeys[0];      // report as the first soft key
                        }
                    }
                    // move selection [decrement]
                    else if( keyCode == Canvas.KEY_NUM2 )
                    {
                        if( menuType == 0 )
                        {
                            // Moves to the previous selectable item, wrapping, and plays the up
                            // arrow feedback once if the view is not at the top.
                            int nextPrev = findPrevSelectable( selectedIndex );
                            if( nextPrev != -1 )
                            {
                                selectItem( nextPrev );
                                boolean scrolls = scrollOffset > 0;
                                if( scrolls )
                                    upArrow.play( 1, 1, true );
                                updateSoftKeys();
                            }
                        }
                        else if( menuType == 1 )
                        {
                            // Icon menus start continuous scrolling; update moves the content
                            // until the key is released.
                            scrollDirection = 2;
                            scrollPhase = 0;
                        }
                    }
                    // move selection [increment]
                    else if( keyCode == Canvas.KEY_NUM8 )
                    {
                        if( menuType == 0 )
                        {
                            int nextPrev = findNextSelectable( selectedIndex );
                            if( nextPrev != -1 )
                            {
                                selectItem( nextPrev );
                                boolean scrolls = scrollOffset + viewHeight2 < contentHeight;
                                if( scrolls )
                                    downArrow.play( 1, 1, true );
                                updateSoftKeys();
                            }
                        }
                        else if( menuType == 1 )
                        {
                            scrollDirection = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                }
            
            // If update has already taken a step (phase 1), scrolling stops now; otherwise phase 2
            // lets update take exactly one step, so a quick tap still moves the view.
            case 1:     // key released
                if( scrollPhase == 1 ) { scrollDirection = 0; }
                else                   { scrollPhase = 2; }
                break;
            
            // notify the listener about the user's response
            case 3:
                // The cancel soft key always gives msg 0, and the accept key on an enabled item
                // gives msg 1, overwriting it if the two codes are equal. Commands 3, 1 and 8
                // start editing, stop editing and delete before the caret. In icon menus every
                // command gives msg 0.
                if( menuType == 0 )
                {
                    if( key == softKeys[1] )    // always notify cancel
                        msg = 0;
                    if( selectedIndex != -1 )
                    {
                        if( itemDisabled[selectedIndex] != 1 )
                        {
                            if( (key == 3) && (itemType[selectedIndex] == 3) )
                                setEditing( true );
                            else if( (key == 1) && (editing) )
                                setEditing( false );
                            else if( (key == 8) && (editing) && (caretPos > 0) )
                                inputContent[selectedIndex].deleteCharAt( --caretPos );

                            // cycles between values for slider and choice types
                            if( key == softKeys[0] )
                            {
                                if( (itemType[selectedIndex] == 4) || (itemType[selectedIndex] == 5) )
                                    itemValue[selectedIndex] = (itemValue[selectedIndex] + 1) % valueCount[selectedIndex];
                                msg = 1;
                            }
                        }
                    }
                }
                else
                    msg = 0;
                break;

            default:
                break;
			}
		}
        // msg 1 reads itemStyle[selectedIndex], so a selection must exist whenever msg 1 is
        // produced.
        if( msg != -1 )
        {
            hasResult = true;
            result[0] = msg;
            if( msg == 1 )
                result[1] = itemStyle[selectedIndex];
            else
                result[1] = key;
        }
	}
	
	/**
	 * Selects index if it is selectable, or else the next selectable item after it (wrapping), and
	 * restarts the label scroll. When the content overflows, the view scrolls in whole itemHeight
	 * blocks so the target sits near the middle, clamped to the content. For example, itemsPerPage
	 * 4, target block 6 and offset 0 give max(0, 4) = 4, min(4, 5) = 4, so rows 4..7 are shown.
	 */
	public final void selectItem( int index )
	{
        selectedIndex = findNextSelectable( index-1 );
        if( selectedIndex == -1 )
            return;

        itemTimerDrawOffset = 0;
        itemDrawOffset = 0;
        itemDirDrawOffset = 0;
        if( contentHeight > viewHeight2 )
        {
            int scrollBlock = scrollOffset / itemHeight;
            int maxBlocks = contentHeight / itemHeight;
            int target = itemBounds[(index<<2)+1] / itemHeight;
            int min = Math.min( Math.max(scrollBlock,target-(itemsPerPage>>1)), target-((itemsPerPage-1)>>1));
            int offsetBlocks = Math.min( Math.max(min,0), maxBlocks-itemsPerPage )*itemHeight;
            scrollOffset = offsetBlocks;
        }
        else scrollOffset = 0;

        itemDirDrawOffset = 0;
        itemDrawOffset = 0;
	}
	
    public final int getSelectedIndex(                  ) { return selectedIndex; }
    /**
     * A disabled item can still be reached by navigation, but it cannot be activated or changed,
     * and it draws with state 2.
     */
    public final void disableItem( int index            ) { itemDisabled[index] = 1; }
	/**
	 * Values are not clamped; drawing and key handling expect 0..valueCount-1. When
	 * WetCanvas.checkIntegrity0() reports true, the value is left unchanged.
	 */
	public final void setValue( int index, int value    )
    {
        if( ( WetCanvas.checkIntegrity0() ) )
            return;
            
        itemValue[index] = value;
    }
    public final int getValue( int index                ) { return itemValue[index]; }
    /**
     * Returns null for any item that is not a text field.
     */
    public final String getInputText( int index         )
    {
        String text = null;
        if( itemType[index] == 3 )
            text = inputContent[index].toString();
        return text;
    }

	/**
	 * Equal colours give one solid fill. Otherwise the rectangle is drawn in bands offset px tall,
	 * each coloured by linear interpolation from cor1 at the top row to cor2 at row ht-1; the last
	 * band is shortened to fit. For example, ht 5 and offset 2 give bands at rows 0, 2 and 4, with
	 * blue at 0, 127 and 255 for a gradient from 0x000000 to 0x0000ff.
	 */
	public static void fillGradientRect( Graphics g, int x, int y, int wd, int ht, int cor1, int cor2, int offset )
	{
		// draw background
		if( cor1 != cor2 )
		{
			int redI = (cor1>>16)&0xff, grnI = (cor1>>8)&0xff, bluI = cor1&0xff;
			int redF = ((cor2>>16)&0xff) - redI,
				grnF = ((cor2>>8)&0xff) - grnI,
			    bluF = (cor2&0xff) - bluI;
			for( int i = 0; i < ht; i+=offset )
			{
                if( i+offset > ht )
                    offset = ht-i;
				g.setColor( redI + ((i*redF) / (ht-1)),
					        grnI + ((i*grnF) / (ht-1)),
					        bluI + ((i*bluF) / (ht-1)) );
				g.fillRect( x, y + i, wd, offset );
			}
		}
		else
		{
			g.setColor( cor1 );
			g.fillRect( x, y, wd, ht );
		}
	}
    
	/**
	 * Sets the static wrapFont and wraps with no reserved icon area.
	 */
	public static String[] wrapText( String l, BitmapFont f, int wd )
	{
		wrapFont = f;
		return wrapText( l, wd, 0, 0, true );
	}
    
    /**
     * Bounces an offset between -25 and (overflow + 25), one pixel every 40 ms. drawItemText
     * ignores negative offsets and caps positive ones at the overflow, so each end pauses for 25
     * steps, about a second. For example, text 100 px wide in 60 px gives an overflow of 40 and a
     * range of -25..65. Text that fits resets the offset to 0.
     */
    private void scrollTitle( int delta, int width, int max )
	{
		if( (width -= max) <= 0 )
		{
			titleScrollX = 0;
			return;
		}
		width += 25;
		titleScrollTimer -= delta;
		for( ; titleScrollTimer < 0; titleScrollTimer += 40 )
		{
			if( titleScrollDir == 1 )
				titleScrollX++;
			else
				titleScrollX--;
			if( titleScrollX > width )
			{
				titleScrollX = width;
				titleScrollDir = 0;
			}
            else if( titleScrollX < -25 )
			{
				titleScrollX = -25;
				titleScrollDir = 1;
			}
		}
	}
    
    private static Animation borderSprite = null;
    private static Animation cornerSprite = null;
    /**
     * Tiles 33 px border frames around the box: frames 1 and 5 along the top and bottom, 7 and 3
     * along the left and right, and 0, 2, 4 and 6 at the top-left, top-right, bottom-right and
     * bottom-left corners. Each group has its own clip, and the caller's clip is restored
     * afterwards. Without a border sprite, it draws three blue rectangles and one black one nested
     * 1 px apart.
     */
    public static void drawBorder( Graphics g, int x, int y, int wd, int ht )
	{
		if( borderSprite != null )
		{
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();

			// draw the horizontal borders
            g.setClip( x + 33, y, wd - 66, ht );
			for( int i = x + 33; i < x + wd - 33; i += 33 )
			{
				borderSprite.setFrame( 1 );
				borderSprite.draw( g, i, y );
				borderSprite.setFrame( 5 );
				borderSprite.draw( g, i, y + ht );
			}
			
            // draw the vertical borders
            g.setClip( x, y + 33, wd, ht - 66 );
			for( int j = y + 33; j < y + ht - 33; j += 33 )
			{
				borderSprite.setFrame( 7 );
				borderSprite.draw( g, x, j );
				borderSprite.setFrame( 3 );
				borderSprite.draw( g, x + wd, j );
			}
			
            // draw the corners
			g.setClip( x, y, wd, ht );
			borderSprite.setFrame( 0 );
			borderSprite.draw( g, x, y );
			borderSprite.setFrame( 2 );
			borderSprite.draw( g, x + wd, y );
			borderSprite.setFrame( 4 );
			borderSprite.draw( g, x + wd, y + ht );
			borderSprite.setFrame( 6 );
			borderSprite.draw( g, x, y + ht );

            g.setClip( oldX, oldY, oldWidth, oldHeight );
		}
		else
		{
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            g.setClip( x, y, wd, ht );
			g.setColor( 0x0000ff );
			g.drawRect( x, y, wd - 1, ht - 1 );
			g.drawRect( x + 1, y + 1, wd - 3, ht - 3 );
			g.drawRect( x + 3, y + 3, wd - 7, ht - 7 );
			g.setColor( 0x000000 );
			g.drawRect( x + 2, y + 2, wd - 5, ht - 5 );
            g.setClip( oldX, oldY, oldWidth, oldHeight );
		}
	}
    
	/**
	 * Gives the blink schedule for item 1 in milliseconds: the item shows during even-numbered
	 * steps and is hidden during odd ones. For example, {500, 300} shows it for 500 ms and hides
	 * it for 300 ms, repeating every 800 ms.
	 */
	public final void setScrollSteps( int steps[] )
	{
		scrolls = steps;
		scrollItem = 1;     // the item that blinks following the steps
	}
    
	////////////////////////////////////////////////////////////////////////////////
	// PRIVATE STUFF
	////////////////////////////////////////////////////////////////////////////////
	private BitmapFont labelFont1,
                       labelFont2,
                       textLabelFont;
    /**
     * Static scratch font for the private wrapText; it must be set before each call, because
     * wrapText clears it.
     */
    private static BitmapFont wrapFont;

	/**
	 * viewHeight2 is the visible content height from layout. The item*DrawOffset fields hold the
	 * selected label's scroll state, and titleTextWidth includes an 8 px margin.
	 */
	private int titleAlignFlags,
                labelFont1Height,
                labelFont2Height,
                textLabelHeight,
                fieldSpacing,
                paddingX,
                paddingY,
                itemsPerPage,
                itemHeight,
                titleHeight,
                titleTextWidth,
                titleIconWidth,
                viewWidth,
                viewHeight,
                imeHeight,
                viewHeight2,
                itemDrawOffset,
                itemDirDrawOffset,
                itemTimerDrawOffset,
                bgColor1,
                bgColor2,
                borderColor1,
                borderColor2,
                textColor;
    private boolean hasBackground,
                    fullscreen,
                    titleBelow,
                    hasBorder,
                    scrollable,
                    hasTitle,
                    editing;

	/**
	 * titleLines is built by layout from titleString, which is then cleared.
	 */
	private String titleLines[], titleString;
    private Image titleImage;
    private Animation titleAnimation;

    /**
     * Bit 1 of alignFlags centres items horizontally and bit 2 centres the content vertically.
     * menuType 0 is a list and 1 an icon menu. The title scroll state lives in the last three
     * fields.
     */
    private int alignFlags, menuType, selectedIndex,
                titleX, titleTimerDrawOffset, titleDrawOffset, titleDirDrawOffset;
	/** types of items in the menu */
    private int itemType[];
	/** bounds of the menu items (x, y, width, height) */
    private int itemBounds[];
    /**
     * X offset of each label, equal to the width of the icon column.
     */
    private int itemLabelX[];
    /**
     * Width of each label area including its 8 px margin; the label scroll limit is this width
     * less 8.
     */
    private int itemWidth[];
	/** styles of the menu items, reported on selection */
    private int itemStyle[];
	/** images in the list */
    private Image itemIcon[][];
	private Animation itemImage[];
    /** text labels in the menu */
    private String itemLabel[];
    /**
     * Wrapped lines that replace itemLabel once layout has run.
     */
    private String wrappedLabel[][];
	/** disabled items stay here */
    private int itemDisabled[];
    /**
     * contentX and contentY are offsets from the menu origin; contentY also includes the title and
     * arrow space.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
	
	// data for icon based menus
    private int itemIconHeight[];
	
    // data for Choice and Slider items
    private int choiceIconWidth[];
    private int choiceTextWidth[];
    /**
     * itemValue holds the current value of a choice or slider; valueCount holds how many values it
     * has.
     */
    private int itemValue[];
    private int valueCount[];
    private String choiceString[][];
    private Image choiceIcon[][];
    private Animation choiceImage[];
    
    // data for Text items
    private int inputType[];
    private StringBuffer inputContent[];
    /**
     * Shared copy buffer that drawItem reads characters from; it is sized to the largest text
     * field.
     */
    private char[] inputValue;
    /**
     * Caret index in the text, from 0 to length.
     */
    private int caretPos;
    private int caretTime;
    private boolean caretActive;
    /**
     * Index into the current key's character list during multi-tap.
     */
    private int charPos;
    private int lastKey;
    /**
     * Milliseconds that drive the cursor blink: the cursor shows when cursorPhase % 1000 > 500.
     */
    private int cursorPhase;
	
	/**
	 * Draws one item at absolute coordinates; origin is the menu x, used for full-width parts such
	 * as the highlight and the text box. When WetCanvas.checkIntegrity0() reports true, nothing is
	 * drawn.
	 */
	private void drawItem( Graphics g, int index, int x, int y, int wd, int ht, int origin )
	{
        if( ( WetCanvas.checkIntegrity0() ) )
            return;
        
        int localX = itemWidth[index], dx = itemLabelX[index];
        // An icon menu item with a label draws its text from x itself, because drawItemText shifts
        // the lines beside the icon by itemLabelX; without a label, the offset stays at the icon
        // width.
        if( menuType == 1 )
        {
            if( localX > 0 )
                dx = 0;
        }
        if( (index == selectedIndex) && (menuType == 0) )
        {
            // The selected list row gets a 1 px frame and a fill in textColor, with the corner
            // sprite tiled across it at the row's middle, 4 px in from each side.
            g.setColor( 0x117fcd );
            Platform.fillBox( g, origin+contentX, y, contentWidth, ht );
            g.setColor( textColor );
            Platform.fillBox( g, origin+contentX+1, y+1, contentWidth-2, ht-2 );
            if( cornerSprite != null )
			{
                int oldX = g.getClipX();
                int oldY = g.getClipY();
                int oldWidth = g.getClipWidth();
                int oldHeight = g.getClipHeight();
                g.setClip( origin+contentX+1, y+1, contentWidth-2, ht-2 );
                for( int i = origin+contentX+4; i < origin+contentX+contentWidth-4; i += cornerSprite.currentFrame[2] )
                    cornerSprite.draw( g, i, y + ht / 2 );
                g.setClip( oldX, oldY, oldWidth, oldHeight );
            }
        }

        // the blinking item is hidden during odd steps
        if( ( scrolls != null ) && (index == scrollItem) )
		{
			int len = 0;
			for( int j = 0; j < scrolls.length; j++ )
				len += scrolls[j];
			// Finds which step the elapsed time falls in. For example, with {500, 300}, 600 ms
			// passes both milestones, currentFrame is 2 and step 1 is odd, so the item is hidden.
			scrollTime = (scrollTime % len);
			int currentFrame = 0, milestone = 0;
			while( (milestone <= scrollTime) && (currentFrame < scrolls.length) )
				milestone += scrolls[currentFrame++];
			if( ((currentFrame - 1) % 2) == 1 )
				return;
		}
        
        // A text field's icon and label use the row minus the edit box below them.
        if( itemType[index] == 3 )
            ht -= fieldSpacing;
                
        drawItemIcon( g, index, x, y, itemLabelX[index], ht );
        drawItemText( g, index, x + dx, y, localX, ht );
        if( itemType[index] == 5 )
		{
            // The choice columns are right-aligned in the row: the icon centred in its column and
            // the text 4 px after that column.
            int chocw = choiceTextWidth[index];
            int chiconw = choiceIconWidth[index];
            x += (wd-chocw-chiconw);
            int val = itemValue[index];
			Image chico;
            if( ( choiceIcon[index] != null ) )
				if( (chico = choiceIcon[index][val]) != null )
					g.drawImage( chico, x+(chiconw >> 1), y+(ht >> 1), Graphics.VCENTER | Graphics.HCENTER );
            if( ( choiceImage[index] != null ) )
			{
				Animation choiceActor = choiceImage[index];
                if( val != choiceActor.currentIndex() )
                    choiceActor.play( val, -1, true );
                choiceActor.draw( g, x + choiceActor.currentFrame[0] + ((chiconw - choiceActor.currentFrame[2]) >> 1),
                                    y + choiceActor.currentFrame[1] + ((ht - choiceActor.currentFrame[3]) >> 1) );
			}
            String chotxt;
            if( ( choiceString[index] != null ) )
                if( (chotxt = choiceString[index][val]) != null )
                {
                    x += (chiconw+4);
                    int colOffset = (ht - textLabelHeight) >> 1;
                    textLabelFont.drawText( g, chotxt, x, y + colOffset, Graphics.TOP
                        | Graphics.LEFT );
                }
        }
        if( itemType[index] == 4 )
        {
            int chocw = choiceTextWidth[index];
            int chiconw = choiceIconWidth[index];
            x += (wd-chocw-chiconw);
			
            // Bar a is textLabelHeight * a / val tall and red when the value is at least a. For
            // example, val 5 and height 10 give bars of 2, 4, 6, 8 and 10 px, with the first three
            // red at value 3. All bars share one bottom line.
            int val = valueCount[index]-1, levels = itemValue[index];
            for( int a = 1; a <= val; a++ )
            {
                int sx = x+(a-1)*10+4, sy = y+((ht+textLabelHeight)>>1),
                    sz = (textLabelHeight*a)/val;
				// draw the gas in the indicator
                if( levels >= a )   g.setColor( 0xff0000 );
                else                g.setColor( 0x000000 );
				g.fillRect( sx, sy-sz, 9, sz );
            }
        }

        // there is something about a text field to draw?
        if( itemType[index] == 3 )
        {
            // The edit box spans the content width less 8 and sits just below the label,
            // fieldSpacing - 4 px tall; its colours show whether this field is being edited.
            int cx = origin+contentX;
            int cy = y+ht;
            int wd2 = contentWidth-8;
            int ht2 = fieldSpacing-4;
            int outerBorderColor, innerBorderColor, fillingColor, cursorColor;
            if( (editing) && (selectedIndex == index) )
            {
                outerBorderColor = 0xa00000;
                innerBorderColor = 0xff9000;
                fillingColor = 0xffffff;
                cursorColor = 0x900000;
            }
            else
            {
                outerBorderColor = 0xffffff;
                innerBorderColor = 0x333333;
                fillingColor = 0xb0b0b0;
                cursorColor = 0x400000;
            }
            cx += 4;
            g.setColor( outerBorderColor );
            g.drawRect( cx, cy, wd2-1, ht2-1 );
            g.setColor( innerBorderColor );
            g.drawRect( cx+1, cy+1, wd2-3, ht2-3 );
            g.setColor( fillingColor );
            g.fillRect( cx+2, cy+2, wd2-4, ht2-4 );
            g.setColor( cursorColor );
            
            boolean drawCursor = (cursorPhase % 1000 > 500);
			cx += 4;
            int ty = cy + 3;
            int textArea = wd2 - 8 - labelFont2.shadowInset();
            int length, textWidth = 0, cursorLoc = 0;
			if( ( (length=inputContent[index].length()) == 0 ) )   inputValue[0] = 0;
            else inputContent[index].getChars( 0, length, inputValue, 0 );
            // inputType 3 is drawn with a leading '+', which is counted in the width.
            if( inputType[index] == 3 )     // drawn with a leading '+'
                textWidth += labelFont2.charWidth( '+' );
            for( int cn = 0; cn < length; cn++ )
            {
                textWidth += labelFont2.charWidth( inputValue[cn] );
                // cursorLoc is the pixel position just after the character before the caret; a
                // caret at 0 leaves it 0.
                if( cn == caretPos-1 )
                    cursorLoc = textWidth;
            }
            if( (editing) && (index == selectedIndex) )
                textWidth += 2; // plus width of the visual cursor
            
            // Overflowing text is clipped to the text area. While editing, it is shifted left so
            // the caret sits near the middle, never past the text's end and never to the right.
            // For example, area 100, width 180 and cursor at 150 give min(100, 80) = 80 px of
            // shift.
            boolean drawWholeText = textWidth <= textArea;
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            if( !(drawWholeText) )  // if there is need for scrolling
            {
                int left = Math.max( oldX, cx );
				g.setClip( left, oldY, Math.max( left, Math.min( oldX+oldWidth, cx+textArea ) )-left, oldHeight );
                if( (editing) && (index == selectedIndex) )
					cx -= Math.max( Math.min(cursorLoc+(textArea >> 1)-textArea,textWidth-textArea), 0 );
            }
                
            if( inputType[index] == 3 )
            {
                labelFont2.drawChar( g, '+', cx, ty,
                                        Graphics.TOP | Graphics.LEFT );
                cx += labelFont2.charWidth( '+' );
            }
            int offset = cx;
            for( int cn = 0; cn < length; cn++ )
            {
                labelFont2.drawChar( g, inputValue[cn],
                    offset, ty, Graphics.TOP | Graphics.LEFT );
                offset += labelFont2.charWidth( inputValue[cn] );
            }
            if( (editing) && (index == selectedIndex) )
            {
                // The cursor is hidden while a multi-tap character is still pending and when the
                // caret is at the buffer's capacity.
                if( (drawCursor) && (caretTime <= 0) && (caretPos < inputContent[index].capacity()) )
                {
                    // draw the cursor at the position
                    for( int cn = 0; cn < caretPos; cn++ )
                        cx += labelFont2.charWidth( inputValue[cn] );
                    g.fillRect( cx, ty, 2, ht2-6 );
                }
            }
            g.setClip( oldX, oldY, oldWidth, oldHeight );
        }
        
	}
    
    /**
     * Index -2 draws the title icon. For list items, the state index is 0 default, 1 selected or 2
     * disabled, and a choice or slider at value 0 uses 3 instead; icon menus and the title always
     * use 0. An icon is centred in wd, and vertically in ht except in icon menus, where it is
     * centred in the band of lines beside it when the text is longer than that band.
     */
    private void drawItemIcon( Graphics g, int index, int x, int y, int wd, int ht )
    {
        int itemToDraw;
        boolean isTitle = (index == -2);
        if( !isTitle && (menuType != 1) )
        {   
            if( itemDisabled[index] == 0 )
                itemToDraw = selectedIndex == index ? 1 : 0;    // SELECTED
            else itemToDraw = 2;                                // DISABLED

			if( ((itemType[index] == 5) || (itemType[index] == 4)) && (itemValue[index] == 0) )
                itemToDraw = 3; // FAVORITE
        }
        else itemToDraw = 0;    // DEFAULT
			
		Image icon = null;
		if( (isTitle) )
			icon = titleImage;
        else if( ( itemIcon[index] != null ) )  icon = itemIcon[index][itemToDraw];
        
        // draw the icon of the item
		if( (icon != null) )
		{
            int ix = x + ((wd - icon.getWidth()) >> 1);
            int iy = y;
            if( !isTitle && (menuType != 0) )
            {
                if( (wrappedLabel[index] != null) && (wrappedLabel[index].length > itemIconHeight[index]) )
                {
                    // For example, 2 lines of 16 px give a band of 28; an icon 30 tall exceeds it,
                    // so the band becomes 32 and the icon moves down 1 px.
                    int offset = itemIconHeight[index] * (labelFont2Height+4) - 4;
                    if( icon.getHeight() > offset )
                        offset += 4;
                    iy += ((offset - icon.getHeight()) >> 1);
                }
            }
            else
                iy += ((ht - icon.getHeight()) >> 1);
			g.drawImage( icon, ix, iy, Graphics.TOP | Graphics.LEFT );
		}
		Animation actor;
        if( isTitle )   actor = titleAnimation;
        else            actor = itemImage[index];
		if( (actor != null) )
		{
            // The animation index follows the same state number as the image.
            if( itemToDraw != actor.currentIndex() )
                actor.play( itemToDraw, -1, true );
            int ax = x + ((wd - actor.currentFrame[2]) >> 1);
            int ay = y;
            if( !isTitle && (menuType != 0) )
            {
                if( (wrappedLabel[index] != null) && (wrappedLabel[index].length > itemIconHeight[index]) )
                {
                    int offset = itemIconHeight[index] * (labelFont2Height+4) - 4;
                    if( actor.currentFrame[3] > offset )
                        offset += 4;
                    ay += ((offset - actor.currentFrame[3]) >> 1);
                }
            }
            else
                ay += ((ht - actor.currentFrame[3]) >> 1);
            actor.draw( g, ax+actor.currentFrame[0], ay+actor.currentFrame[1] );
		}
    }
    
    /**
     * In icon menus the label's wrapped lines are drawn at font height + 4 spacing, only for lines
     * that touch the clip. The lines beside the icon shift right by itemLabelX, and the others are
     * centred when bit 1 is set. Titles and list items draw one line centred vertically, scrolled
     * when it is wider than wd - 8.
     */
    private void drawItemText( Graphics g, int index, int x, int y, int wd, int ht )
    {
        String label[];
        boolean isTitle = index == -2;
        if( (isTitle) )
            label = titleLines;
        else
            label = wrappedLabel[index];
        if( label != null )   // there is a label text for the item?
        {
            x += 4;
            
            int lblHeight;
			BitmapFont labelFont;
            if( (isTitle) )
            {
                lblHeight = labelFont1Height;
                labelFont = labelFont1;
            }
            else if( menuType == 0 )
            {
                lblHeight = textLabelHeight;
                labelFont = textLabelFont;
            }
            else
            {
                lblHeight = labelFont2Height;
                labelFont = labelFont2;
            }
            // multiple lines (icon menu item)
            if( !isTitle && (menuType == 1) )
            {
                int spacing = lblHeight + 4;
				int oy = y;
                
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int part = 0;
                // Skips lines above the clip; for example, clipY 100, oy 68 and spacing 16 give
                // part 2.
                if( oy < clipY )
                    part = ((clipY-oy) / spacing);
                
                // number of lines that can be put in the clipping area
                int clipSize = clipY+clipHeight-(oy+part*spacing);
                if( clipSize != 0 )
                    clipSize = ((clipSize-1) / spacing+1);
                clipSize = Math.min( part+clipSize, wrappedLabel[index].length );
                
                int drawOffset = 0, drawOffset2 = 0;
                if( (menuType == 1) )
                {
                    drawOffset = itemLabelX[index];
                    drawOffset2 = itemIconHeight[index];
                }
				for( int a = part; a < clipSize; a++ )
				{
					String l = wrappedLabel[index][a];
					int cx = x, cy = oy+spacing*a;
					if( a < drawOffset2 )
                        cx += drawOffset;
                    else if( (alignFlags & 1) != 0 )
                        cx += ((wd - labelFont.stringWidth(l)) >> 1)-4;
                    labelFont.drawText( g, l, cx, cy, Graphics.TOP
                        | Graphics.LEFT );
				}
            }
            // single line (title or list menu item)
            else
            {
                int colOffset = y + ((ht - lblHeight) >> 1);
                // determine size of text item to see if it needs to scroll
                int totalWidth = labelFont.stringWidth( label[0] );
                boolean dontScroll = totalWidth <= wd-8;
                int oldX = g.getClipX();
                int oldY = g.getClipY();
                int oldWidth = g.getClipWidth();
                int oldHeight = g.getClipHeight();
                if( !(dontScroll) )
                {
                    int right = oldX+oldWidth;
                    int bottom = oldY+oldHeight;
                    int atX = Math.max( oldX, x );
                    int atY = Math.max( oldY, y );
                    g.setClip( atX, atY,
                        Math.max( atX, Math.min( right, x+(wd-8) ))-atX,
                        Math.max( atY, Math.min( bottom, y+ht ))-atY );
                    if( (isTitle) )
                    {
                        // The shift never exceeds the overflow, and a negative offset (the pause
                        // at the start) leaves the text where it is. Only the selected item's
                        // label moves.
                        if( (titleDrawOffset >= 0) )
                            x -= Math.min( totalWidth - (titleTextWidth-8), titleDrawOffset );
                    }
                    else if( (index == selectedIndex) && (itemDrawOffset >= 0) )
                        x -= Math.min( totalWidth-(itemWidth[index]-8), itemDrawOffset );
                }
                labelFont.drawText( g, label[0], x, colOffset, Graphics.TOP
                    | Graphics.LEFT );
                g.setClip( oldX, oldY, oldWidth, oldHeight );
            }
        }
    }
    
    /**
     * Rebuilds the touch buttons: command 3 for a text field, otherwise the accept key unless the
     * item is disabled, and the cancel key whenever it is set. The null and range guards let it
     * run before any items exist. Icon menus also jump back to the top.
     */
    private void updateSoftKeys()
    {
        Platform.clearTouchButtons();
        int selectedType = -1;
        if( ( itemType != null ) )
            if( selectedIndex < itemType.length )
                if( selectedIndex != -1 )
                    selectedType = itemType[selectedIndex];
        if( selectedType == 3 )
        {
            Platform.addTouchButton( 3, 0 );
        }
        else
        {
            int disabled = 0;
            if( ( itemDisabled != null ) )
                if( selectedIndex < itemDisabled.length )
                    if( selectedIndex != -1 )
                        disabled = itemDisabled[selectedIndex];
            if( (softKeys[0] != -1) && (disabled != 1) )
                Platform.addTouchButton( softKeys[0], 0 );
        }
        if( softKeys[1] != -1 )
            Platform.addTouchButton( softKeys[1], 0 );
        
        if( menuType == 1 )
            scrollOffset = 0;
        itemTimerDrawOffset = 0;
    }

	/**
	 * Searches forward from start + 1 and wraps, trying each slot once with start itself last; for
	 * example, with 3 items and start 1 it tries 2, 0 and 1. It returns -1 when nothing is
	 * selectable or there are no items; a start of -1 tries 0 first.
	 */
	private int findNextSelectable( int start )
	{
		if( itemCount == 0 )
            return -1;
        
        int c = itemCount;
		do
        {   // find the next item to select
            start = (start+1) % itemCount;
            if( c-- <= 0 )
                return -1;
		} while( isSelectable( start ) == false );
        return start;
	}
	
	/**
	 * Searches backward and wraps, trying each slot once with start last; for example, start 0
	 * with 3 items tries 2, 1 and 0. A start of -1 is treated as 0, so the search begins at the
	 * last item.
	 */
	private int findPrevSelectable( int start )
	{
		if( itemCount == 0 )    return -1;
        if( start == -1 )       start = 0;
		
        int c = itemCount;
        do
        {
            start = (start + itemCount - 1) % itemCount;
            if( c-- <= 0 )
                return -1;
        } while( !(isSelectable( start )) );
        
        return start;
	}
    
    /**
     * Types 0, 3, 4, 5 and 7 can take the cursor; empty slots (-1) and other types are skipped,
     * and disabled items still count. When WetCanvas.checkIntegrity1() reports true, no item is
     * selectable.
     */
    private boolean isSelectable( int item )
    {
		if( ( WetCanvas.checkIntegrity1() ) )
            return false;
         
        return (itemType[item] == 0) || (itemType[item] == 3)
            || (itemType[item] == 4) || (itemType[item] == 5)
            || (itemType[item] == 7);
    }
    
    /**
     * Entering edit mode shows the cancel and clear buttons and puts the caret at the end. Leaving
     * it reselects the item, which restarts the label scroll and re-centres the view, and restores
     * the normal buttons.
     */
    private void setEditing( boolean value )
    {
        if( (value) )
        {
            editing = true;
            Platform.clearTouchButtons();
            Platform.addTouchButton( 1, 0 );    // cancel
            Platform.addTouchButton( 8, 0 );    // clear
            caretPos = inputContent[selectedIndex].length();
        }
        else
        {
            editing = false;
            selectItem( selectedIndex );
            updateSoftKeys();
        }
    }
    
	// returns a clone of the string with wrapped lines
	private static String[] wrapText( String l, int wd, int minLabelWidth,
        int minLabelLines, boolean scrolls )
	{
        // A word too long for its line is broken after its last '.' or '/'; with neither, it is
        // broken before the character that overflowed.
        char separators[] = { '.', '/' };
		// The font's shadow inset takes away from the usable width.
		wd -= wrapFont.shadowInset();
		
        int offset = 0, endLine = 0, lineCount = 0, lineLength = l.length();
		Vector lines = new Vector();
		// An empty string still yields one empty line.
		if( l.length() == 0 )
            lines.addElement( l );
		
        // Hard breaks are the two-character sequence backslash and n, not the newline character;
        // each segment is wrapped on its own.
        while( endLine < lineLength )   // split at each "\n" escape sequence
		{
            if( (endLine = l.indexOf("\\n", offset)) == -1 )
                endLine = lineLength;
			
            boolean tooWide = false;
            while( tooWide == false )
            {
                int lineOffset = offset, pixels = 0, wordBreak = -1, usedWidth = wd;
                // The first minLabelLines lines are narrower by minLabelWidth, for the icon beside
                // them.
                if( lineCount < minLabelLines )
                    usedWidth -= minLabelWidth;
                // Stops one character past the first one that overflows, or at the segment's end.
                while( (pixels <= usedWidth) && (lineOffset < endLine) )
                {
                    char c = l.charAt( lineOffset );
                    pixels += wrapFont.charWidth( c );
                    lineOffset++;
                    if( c == ' ' )
                        wordBreak = lineOffset; // means last word was fully scanned
                }

                if( lineOffset == endLine )
                {
                    // Only when the whole segment fits is this the segment's final line.
                    if( pixels <= usedWidth )   // whole line was being analyzed. Finish!
                        tooWide = true;
                }

                if( tooWide == false )  // if the whole line wasn't examined
                {
                    // Breaks before the last space. For example, with 6 px characters and 30 px of
                    // room, "one two" scans "one t" as 30 px, overflows at "w", breaks at "one"
                    // and then skips the space.
                    if( wordBreak != -1 )   // means last word was fully scanned
                        lineOffset = wordBreak-1;
                    else
                    {
                        boolean dontScan = false;
                        // Steps back over the overflowing character, then looks back for a
                        // separator to break after.
                        lineOffset--;
                        for( int c = lineOffset; (c > offset) && !(dontScan); c-- )
                        {
                            char ch = l.charAt( c );
                            int z = separators.length;
                            while( (--z >= 0) && !(dontScan) )
                                if( ch == separators[z] )
                                {
                                    lineOffset = c+1;
                                    dontScan = true;
                                }
                        }
                    }
                }
                lines.addElement( l.substring( offset, lineOffset ) );
                ++lineCount;	// increment line counters

                // After a segment's final line the two-character "\n" is skipped; after a break at
                // a space, the space is skipped.
                if( (tooWide) && (lineOffset < lineLength) )
                    lineOffset+=2;
                else if( wordBreak != -1 )
                    lineOffset++;
                offset = lineOffset;
            }
		}
		
		// Return value in String array
		String[] ret = new String[lines.size()];
		for( int a = 0; a < ret.length; a++ )
			ret[a] = (String) lines.elementAt(a);
        // Cleared so that each call must supply the font again.
        wrapFont = null;
		return ret;
	}
	
    /**
     * Releases every item's animations and the title animation. The arrays remain, so initialize
     * is needed before the menu is reused.
     */
    public final void clearAll()
    {
        if( ( itemType != null ) )
            for( int a = 0; a < itemCount; a++ )
                clearItem( a );
        if( titleAnimation != null )
            titleAnimation.release();
    }

    /**
     * Puts the item's animation on its state index (default, selected, disabled or favored, as in
     * drawItemIcon) and then shows the frame for value within that index, clamped to
     * 0..currentFrame[4]-1. itemValue is not changed.
     */
    public final void setSliderValue( int item, int value )
    {
        if( (itemImage != null) && (item < itemImage.length) )
            if( itemImage[item] != null )
            {
				int sprophase = 0;
				if( menuType == 0 )
				{
					if( itemDisabled[item] == 0 ) sprophase = (selectedIndex == item) ? 1 : 0;
					else sprophase = 2;  // DISABLED

					if( ((itemType[item] == 5) || (itemType[item] == 4)) && (itemValue[item] == 0) )
						sprophase = 3;   // FAVORITE
				}
                if( sprophase != itemImage[item].currentIndex() )
                    itemImage[item].play( sprophase, -1, true );
                itemImage[item].setFrame( Math.max( Math.min(
                    itemImage[item].currentFrame[4]-1,value), 0 ));
            }
    }
    
    /**
     * Restarts the 500 ms grow-in effect; only fullscreen menus use it.
     */
    public final void resetZoom() { if( (fullscreen) ) zoomLevel = 500; }

    /**
     * Milliseconds left of the grow-in effect, counted down in update.
     */
    int zoomLevel;
    /**
     * Blink step lengths in milliseconds, or null when no item blinks.
     */
    private int[] scrolls;
    /**
     * Index of the item that blinks, fixed at 1 by setScrollSteps.
     */
    private int scrollItem;
    /**
     * Milliseconds into the blink cycle; drawItem wraps it modulo the total cycle length.
     */
    private int scrollTime;
}
