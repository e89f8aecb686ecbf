/*
 * A game screen whose behaviour is chosen by screenState, the last event byte passed to onEvent.
 * State 12 shows the load percentage from board.advancePhase until it passes 100, then switches to
 * 14. State 14 runs the board: a short start ramp, then an intro dialog, then the pause menu or
 * board input, and game over leads to 19. State 19 shows the result, and state 20 lists names up
 * to the current level. handleKeys, render and update each branch on the same state.
 * updateTouchRegions rebuilds the pointer regions after every change, and control returns to the
 * GameScreen through its onEvent and GameCanvas.setScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen extends BaseScreen {
    /**
     * Every exit from this screen goes through it: an event is sent here, then the canvas is
     * switched to it.
     */
    private GameScreen session;
	private BoardScreen board = null;
	/**
	 * Only 12, 14, 19 and 20 have behaviour; other event values are still stored, and then every
	 * branch does nothing.
	 */
	private int screenState = 0;
	/**
	 * Set from board.advancePhase in update; render divides it down to zero while drawing its
	 * digits.
	 */
	private int loadProgress = 0;
	/**
	 * Created on the first event 20 and reused after that.
	 */
	private TextPager namesPanel = null;
	/**
	 * Pixels of the hero name still hidden on the mode 0 win screen. It starts at the name's full
	 * width and render lowers it by 5 each frame.
	 */
	private int scrollOffset = 0;
	// counts up to 10 after entering the stage; -100 while the dialog waits, other values <= 0 are a negated counter
	private int countdown =0 ;
	/**
	 * Total score captured when event 19 arrives in mode 1, drawn on the result screen.
	 */
	private int resultValue = 0;

    public StageScreen(final GameScreen session) {
        this.session = session;
        this.board = new BoardScreen(this);
    }
    
    /**
     * Returns false when the pointer index is consumed here, true otherwise. While paused, a valid
     * and different option index is selected. While unpaused, board.onPointer runs only if no
     * dialog is shown, the board is inactive and n is below 64; if it returns false, the board is
     * refreshed.
     */
    public final boolean hitTest(final int n) {
        switch (this.screenState) {
        
            case 14: {
                if (this.countdown > 0) {
                    return false;
                }
                if (state.getPaused()) {
                    if (n >= this.options.length || this.selected == n) {
                        break;
                    }
                    this.selected = (byte) n;
                    return false;
                }
                else {
                    if (BaseScreen.dialogVisible || this.board.isActive() || n >= 64 || this.board.onPointer(n)) {
                        break;
                    }
                    this.board.refresh();
                    return false;
                }
            }
            
        }
        return true;
    }
    
    public final void handleKeys(final int n) {
        // A nonzero key clears the interrupted flag and reactivates the screen, and that key is
        // consumed without further handling.
        if (BaseScreen.interrupted) {
            if (n != 0) {
                BaseScreen.interrupted = false;
                this.setActive(true);
            }
            return;
        }
        switch (this.screenState) {
        
            case 14: {
                // Input is ignored during the start ramp, while countdown counts up from 1.
                if (this.countdown > 0) {
                    return;
                }
                if (BaseScreen.dialogVisible) {
                    // A value at or below 0 other than -100 is a negated item index, and item info
                    // is on screen. Flags 16416 close it and start the level.
                    if (this.countdown <= 0 && this.countdown != -100) {
                        if (hasFlag(n, 16416)) {
                            this.textPanel.reset();
                            this.countdown = -100;
                            BaseScreen.dialogVisible = false;
                            this.board.startLevel();
                        }
                    }
                    else if (hasFlag(n, 16416)) {
                        // From the -100 dialog in mode 0, the special index decides what happens.
                        // For example, index 3 stores -3, so render shows item 3 and the next
                        // press closes it. An index of -1 starts the level at once.
                        if (this.countdown == -100 && state.getMode() == 0) {
                            this.countdown = state.getSpecialIndex();
                            if (this.countdown == -1) {
                                this.countdown = -100;
                                BaseScreen.dialogVisible = false;
                                this.textPanel.reset();
                                this.board.startLevel();
                            }
                            else {
                                this.countdown = -this.countdown;
                            }
                        }
                        else {
                            // In other modes the dialog closes straight into the level.
                            this.board.startLevel();
                            this.textPanel.reset();
                            BaseScreen.dialogVisible = false;
                        }
                    }
                    else if (hasFlag(n, 2304)) {
                        this.textPanel.scrollDown();
                    }
                    else if (hasFlag(n, 1028)) {
                        this.textPanel.scrollUp();
                    }
                    this.updateTouchRegions();
                    return;
                }
                if (state.getPaused()) {
                    // Mode 0 or below is menu navigation, and 49184 acts on the value stored in
                    // options at the selected slot. Values 1 and 2 open confirm modes, and values
                    // 3 and 4 hand over to the session with this screen as next.
                    if (this.mode <= 0) {
                        this.handleKey(n);
                        if (hasFlag(n, 49184)) {
                            switch (this.options[this.selected]) {
                                case 0: {
                                    this.selected = -1;
                                    state.setPaused( false);
                                    break;
                                }
                                case 1: {
                                    this.mode = 1;
                                    break;
                                }
                                case 2: {
                                    this.mode = 2;
                                    break;
                                }
                                case 3: {
                                	this.session.setNextScreen( this);
                                	this.session.onEvent((byte)7 );
                                	GameCanvas.setScreen( this.session);
                                    break;
                                }
                                case 4: {
                                    this.session.setNextScreen( this);
                                    this.session.onEvent((byte)4 );
                                    GameCanvas.setScreen( this.session);
                                    break;
                                }
                            }
                        } 
                    } else if (hasFlag(n, 65536)) {
                        this.mode = 0;
                    } else if (hasFlag(n, 32768)) {
                        if (this.mode == 1) {
                        	if ( state.getMode() == 1)
                        		state.submitRanking();
                            this.restart();
                            this.mode = 0;
                        } else if (this.mode == 2) { 
                        	this.session.onEvent( (byte)3 );
                        	GameCanvas.setScreen( this.session);
                            this.releaseMemory();
                            this.mode = 0;
                        }
                    }
                }
                else {
                    // Flags 65536 pause with the first option selected; any other key goes to the
                    // board. The tap and exit checks below run in both cases.
                    if (hasFlag(n, 65536)) {
                    	this.selected = 0;
                    	state.setPaused(true);
                    }
                    else {
                        this.board.onKey(n);
                    }
                    if (hasFlag(n, 16416)) {
                        this.board.onTap();
                    }
                    else if (hasFlag(n, 32768)) {
                        this.session.setNextScreen(this);
                        this.session.onEvent((byte)4 );
                        GameCanvas.setScreen( this.session);
                    }
                }
                break;
            }
            
            case 19: {
            	// Mode 0: 65536 leaves with event 3. 49184 opens the name list (state 20) after a
            	// win, or sends event 8 otherwise.
            	if (  state.getMode() == 0)
            	{
            	if (hasFlag(n, 65536)) {
            		this.session.onEvent( (byte)3 );
                	GameCanvas.setScreen( this.session);
            	} else if (hasFlag(n, 49184)) {
            		if (  state.getOutcome() > 0)
            		{
            				this.onEvent((byte) 20);
            		}
            		else
            		{
            			this.session.onEvent( (byte)8 );
                    	GameCanvas.setScreen( this.session);
            		}
            	}
            	break;
            	}else if ( state.getMode() == 1){
            		// In mode 1 after a win, 49184 replays through restart. Otherwise the ranking
            		// is submitted before either exit.
            		if ( state.getOutcome() > 0){
            		if (hasFlag(n, 65536)) {
                		this.session.onEvent( (byte)15 );
                    	GameCanvas.setScreen( this.session);
                	} else if (hasFlag(n, 49184)) {
                		this.restart();
                	}
					}
					else
					{
						if (hasFlag(n, 65536)) {
							state.submitRanking();
							this.session.onEvent( (byte)3 );
							GameCanvas.setScreen( this.session);
						} else if (hasFlag(n, 49184)) {
							state.submitRanking();
							this.session.onEvent( (byte)15 );
							GameCanvas.setScreen( this.session);
						}
					}
            	}
            	break;
            }
            
            case 20: {
        	   // Flags 2304 and 1028 scroll the name list only while the panel reports there is
        	   // room to move.
        	   if (hasFlag(n, 65536)) {
            		this.session.onEvent( (byte)3 );
                	GameCanvas.setScreen( this.session);
            	} else if (hasFlag(n, 49184)) {
            		this.session.onEvent( (byte)8 );
                	GameCanvas.setScreen( this.session);
            	}else if(hasFlag(n, 2304)) {
                    if (this.namesPanel.canScrollDown()) {
                        this.namesPanel.scrollDown();
                    }
                }
                else if (hasFlag(n, 1028)) {
                    if (this.namesPanel.canScrollUp()) {
                        this.namesPanel.scrollUp();
                    }
                }
            	break;
            }
            
        }
        // Any key may have changed the state, dialog or pause flag, so the pointer regions are
        // rebuilt each time.
        this.updateTouchRegions();
    }
    
    private void releaseMemory() {
        // Used before leaving for the session, and it drops the board's data together with the
        // image cache.
        this.board.release();
        ResourceLoader.clearCache();
        System.gc();
    }
    
    public final void render(final Graphics graphics) {
        switch (this.screenState) {
            case 12: {
                graphics.setColor( 0);
                graphics.fillRect( 0, 0, this.screenWidth, this.screenHeight);
                // jf.png is a strip of 11 equal cells; cell 10 is drawn right of the number, then
                // digits go leftward. For 57, x starts at centre plus one cell: cell 10 is drawn
                // there, 7 at centre and 5 one cell left.
                Image image = ResourceLoader.loadImage("/jf.png");
                final int digitWidth = image.getWidth() / 11;
                final int y = (this.screenHeight >> 1) - 30;
                int x = (this.screenWidth >> 1) + digitWidth * String.valueOf(this.loadProgress).length() / 2;
                GraphicsUtil.drawRegion( graphics, image, digitWidth * 10, 0, digitWidth, image.getHeight(), 0, x, y, 36);
                x -= digitWidth;
                // digits are drawn right to left; the progress is consumed while drawing
                if (this.loadProgress != 0) {
                    for (; this.loadProgress != 0; this.loadProgress /= 10) {
                        GraphicsUtil.drawRegion( graphics, image, this.loadProgress % 10 * digitWidth, 0, digitWidth, image.getHeight(), 0, x, y, 36);
                        x -= digitWidth;
                    }
                }
                else {
                    // The loop draws nothing for zero, so cell 0 is drawn explicitly.
                    GraphicsUtil.drawRegion( graphics, image, 0, 0, digitWidth, image.getHeight(), 0, x, y, 36);
                }
                GraphicsUtil.drawImageAt( graphics, ResourceLoader.loadImage("/jzz.png"), this.screenWidth >> 1, y + 10, 17);
                break;
            }
            
            case 14: {
                if (state.getPaused()) {
                    this.drawConfirmDialog(graphics);
                }
                else {
                	// Background first, then two 25×13 bword.png labels at the bottom corners,
                	// with rows picked by MenuRenderer values, then the board on top.
                	GraphicsUtil.drawImageAt(graphics,ResourceLoader.loadImage("/pbg.png"),0,0,0);
                	
                	int height = GameConfig.getInstance().getHeight();
            		int width = GameConfig.getInstance().getWidth();
            		GraphicsUtil.drawRegion(graphics,ResourceLoader.loadImage("/bword.png"), 0, 13*MenuRenderer.VALUE_5, 25,13, 0, 5, height-2, 36);
            		GraphicsUtil.drawRegion(graphics,ResourceLoader.loadImage("/bword.png"), 0, 13*MenuRenderer.VALUE_3, 25,13, 0, width-5, height-2, 40);
                    this.board.paint(graphics);
                }
               this.drawSkipHint(graphics);
               // Item info appears only while countdown holds a negated index; the -100 dialog
               // state is excluded.
               if (  this.countdown <= 0 && this.countdown != -100)
               {
	               int                  n = -this.countdown;
	               	  state.drawItemInfo( graphics, 0, 100, n);
               }
                break;
            }
             
            case 19: 
            {
            		MenuRenderer.drawBackground(graphics);
            		int n = 0;
            	    // result.png holds two stacked halves; the top half is drawn for a win and the
            	    // bottom otherwise, centred at y 125.
            	    Image image = ResourceLoader.loadImage("/result.png");
    		    	if (  state.getOutcome() > 0) {
    		    		GraphicsUtil.drawRegion(graphics,image, 0, 0, image.getWidth(),image.getHeight()>>1, 0, this.screenWidth >> 1, 125, 33);
    		    	} else {
    		    		GraphicsUtil.drawRegion( graphics,image, 0, image.getHeight()/2, image.getWidth(),image.getHeight()>>1, 0, this.screenWidth >> 1, 125, 33);
    		    	}
            	 if (  state.getMode() == 0)
            	 {
		            if (  state.getOutcome() > 0) {
            			 GraphicsUtil.drawImageAt( graphics, ResourceLoader.loadImage("/kuang.png"), this.screenWidth >> 1, 125, 17);
		                 MenuRenderer.drawNumber(graphics, state.getCurrentScore(), GameConfig.getInstance().getWidth()>>1, 125+((image.getHeight()>>1)+20), true);
		                 // The tile comes from column 16 of pty.png, and its row, 0 or 1, is
		                 // picked at random each frame.
		                 GraphicsUtil.drawRegion( graphics,ResourceLoader.loadImage("/pty.png"), GameState.tileWidth<<4,GameState.tileHeight * RandomUtil.randomInt(0,1), GameState.tileWidth,GameState.tileHeight, 0, 50,125+((image.getHeight()>>1)+20+10), 0);
           	 			graphics.setColor(0xff0000);
           	 			graphics.setFont(Fonts.plainFont);
           	 			graphics.drawString("密码石被破解为：", 50+ GameState.tileWidth+5, 125+((image.getHeight()>>1)+20+10)+GameState.tileHeight, 36);
           	 			// n is the y of the hero name line, one tile width plus 10 below the tile
           	 			// row. GameState.heroNames is indexed by level minus one, so level must be
           	 			// at least 1.
           	 			n =  125+((image.getHeight()>>1)+20+10)+(GameState.tileWidth+10);
           	 			graphics.setColor( 11535107);
           	 			graphics.setFont(Fonts.plainFont);
           	 			// reveal the name from left to right while the offset shrinks
           	 			if (this.scrollOffset >= 0) {
		                    int width = Fonts.plainFont.stringWidth(GameState.heroNames[this.state.getLevel() -1]);
		                    // The clip shows width minus scrollOffset. For a 60-pixel name this
		                    // starts at 0 and is full after 12 frames. Once the offset drops below
		                    // zero, the name is drawn centred without clip or pointer.
		                    graphics.setClip((this.screenWidth - width) >> 1, n, width - this.scrollOffset, Fonts.plainFont.getHeight());
           	 				graphics.drawString(GameState.heroNames[this.state.getLevel() - 1], (this.screenWidth - width) >> 1, n, 0);
		                    graphics.setClip( 0, 0, this.screenWidth, this.screenHeight);
		                    final Image pointer = ResourceLoader.loadImage("/tanzi.png");
		                    // The pointer image sits at the right edge of the revealed part,
		                    // vertically centred on the text.
		                    GraphicsUtil.drawImageAt( graphics, pointer, (this.screenWidth - width >> 1) + width - this.scrollOffset, n + Fonts.plainFont.getHeight() / 2, 6);
		                    this.scrollOffset-=5;
		                }
		                else {
		                    graphics.drawString( GameState.heroNames[this.state.getLevel() - 1], this.screenWidth >> 1, n, 17);
		                }
		            }
            	 }
            	else if (  state.getMode() == 1) {
            		 	GraphicsUtil.drawImageAt( graphics, ResourceLoader.loadImage("/kuang.png"), this.screenWidth >> 1, 125, 17);
     		           MenuRenderer.drawNumber(graphics, this.resultValue, GameConfig.getInstance().getWidth()>>1, 125+((image.getHeight()>>1)+20), true);
            	}
                MenuRenderer.drawChoiceBar(graphics, MenuRenderer.VALUE_4, MenuRenderer.VALUE_1);
                break;
            }
            
            case 20: {
               	GraphicsUtil.drawImageAt(graphics,ResourceLoader.loadImage("/fsb.png"),0,0,0);
            	graphics.setColor( 11535107);
               	graphics.setFont(Fonts.plainFont);
            	// The current level's name is drawn only on some frames, chosen at random, so it
            	// flickers.
            	if (  RandomUtil.randomInt(0,9) >2){
            		   graphics.drawString(GameState.heroNames[state.getLevel() -1], this.screenWidth >> 1, 70, 33);
            		}
                this.namesPanel.paint(graphics);
                final Image arrow = ResourceLoader.loadImage("/jiant.png");
                if (this.namesPanel.canScrollUp()) {
                    // jiant.png is split into four quarters. The column is chosen at random per
                    // frame; the top row is drawn above screenHeight-15 and the bottom row below
                    // it.
                    final int x = RandomUtil.randomInt(0, 1) == 1 ? arrow.getWidth() >> 1 : 0;
                    GraphicsUtil.drawRegion(graphics, arrow, x, 0, arrow.getWidth() >> 1, arrow.getHeight() >> 1, 0, this.screenWidth >> 1, this.screenHeight - 15 - 1, 33);
                }
                if (this.namesPanel.canScrollDown()) {
                    final int x2 = RandomUtil.randomInt(0, 1) == 1 ? arrow.getWidth() >> 1 : 0;
                    GraphicsUtil.drawRegion(graphics, arrow, x2, arrow.getHeight() >> 1, arrow.getWidth() >> 1, arrow.getHeight() >> 1, 0, this.screenWidth >> 1, this.screenHeight - 15 + 1, 17);
                }
                MenuRenderer.drawChoiceBar(graphics, MenuRenderer.VALUE_4, MenuRenderer.VALUE_1);
                break;
            }
         }
        drawContinueHint(graphics);
    }
    
    public final void restart() {
        // Restarting goes back through the loading state 12, which resets the board, and clears
        // pause afterwards.
        state .resetOutcome();
        this.onEvent((byte)12 );
        state.setPaused( false);
    }
    
    public final void setActive(final boolean active) {
        // Pointer regions depend on state, so they are rebuilt whenever activity changes.
        super.setActive(active);
        this.updateTouchRegions();
    }
    
    public final void onEvent(final byte event) {
        // The state is stored before the switch, and every call ends by clearing the image cache;
        // render reloads images by path on its next frame.
        this.screenState = event;
        switch (this.screenState) {
            
            case 12: {
                this.board.reset();
                this.loadProgress = 0;
                break;
            }
            
            case 14: {
                state.setPaused( false);
                // Setting 1 starts the ramp that update counts to 10 before showing the intro
                // dialog.
                this.countdown = 1;
                BaseScreen.dialogVisible = false;
                
                break;
            }
            
            case 19: {
            	if (  state.getMode() == 1)
            	{
            		if (  state.getOutcome() > 0) {
		            	 // A win advances the turn before the total score or name width is read.
		            	 state.advanceTurn();
		            }
            		this.resultValue = state.getTotalScore();
            	}
            	else if (  state.getMode() == 0)
            	{
            		  if (  state.getOutcome() > 0) {
            			  state.advanceTurn();
            			  this.scrollOffset = Fonts.plainFont.stringWidth(GameState.heroNames[state .getLevel() - 1]);
            		  }
            	}
            	else if (  state.getMode() == 2)
            	{
            		// Mode 2 persists state and switches to mode 0. It then hands control to the
            		// session story and releases memory, while screenState stays 19.
            		state.clearFirstLaunch(false);
		 			state.save();
		 			state.setMode( 0);
		       		this.session.showStory( 0);
                    GameCanvas.setScreen( this.session);
                    this.releaseMemory();
            	}
                break;
            }
            
            case 20:
                if (this.namesPanel == null) {
                    this.namesPanel = new TextPager();
                }
                StringBuffer sb = new  StringBuffer();
                // Names 0 to level-1 are joined with newlines and laid out at x 10, y 80, in a box
                // screenWidth-20 wide and screenHeight-110 high.
                for(int i=0; i<state .getLevel()  ;i++)
                {
                	 sb .append(GameState.heroNames[i]);
                	 sb .append('\n');
                }
                this.namesPanel.layout( sb.toString() , Fonts.plainFont, 10, 80, this.screenWidth - 20, this.screenHeight - 80 - 30, 0);
                this.namesPanel.startAnimating((byte)2);
                this.namesPanel.setAlignCenter(2);
                this.namesPanel.setColor(12531712);
                break;
        }
        this.updateTouchRegions();
        ResourceLoader.clearCache();
        System.gc();
    }
    
    public final void update() {
        if (BaseScreen.interrupted) {
            return;
        }
        switch (this.screenState) {
            
            case 12: {
                // The board advances one load phase per update, and the returned value becomes the
                // shown percentage; anything above 100 starts play.
                this.loadProgress = this.board.advancePhase();
                if (this.loadProgress > 100) {
                    this.onEvent((byte)14 );
                }
                break;
            }
            
            case 14: {
                // The increment runs only while countdown is positive, so from 1 the dialog opens
                // after nine updates. Setting -100 then stops further counting.
                if (this.countdown > 0 && ++this.countdown == 10) {
                    if (  state.getMode() == 1)
            		{
                    	 BaseScreen.dialogVisible = true;
                    	 this.countdown = -100;
                         // The text depends on game mode: modeTexts[1] for mode 1, [0] for mode 0,
                         // [3] for any other.
                         this.showText(state.modeTexts[1]);
            		}
                    else if ( state.getMode() == 0)
            		{
                    	 BaseScreen.dialogVisible = true;
                    	 this.countdown = -100;
                         this.showText(state.modeTexts[0]);
            		}
                    else
                    {
                    	BaseScreen.dialogVisible = true;
                   	 	this.countdown = -100;
                        this.showText(state.modeTexts[3]);
                    }
                    this.updateTouchRegions();
                }
                if (!state.getPaused()) {
                    // The board keeps updating whenever the game is not paused, even behind the
                    // dialog; game over moves to the result state.
                    this.board.update();
                    if (this.board.isGameOver()) {
                        this.onEvent((byte)19 );
                    }
                }
                break;
            }
            
        }
    }
    
    public final void updateTouchRegions() {
        // Without pointer events no regions are built, and the left, right and register calls are
        // skipped too.
        if (!GameMidlet.getGameCanvas ().hasPointerEvents()) {
            return;
        }
        resetTouchKeys();
        switch (this.screenState) {
            
            case 14: {
                boolean b = false;
                // Each matching case resets and replaces the earlier regions, so pause overrides
                // an active board, which overrides the dialog.
                if (BaseScreen.dialogVisible) {
                	resetTouchKeys();
                    addTouchRegion(16416, 0, 0, this.screenWidth, this.screenHeight - 20);
                    b = true;
                }
                if (this.board.isActive()) {
                	resetTouchKeys();
                    addTouchRegion(16416, 0, 100, this.screenWidth, 180);
                    b = true;
                }
                if (state.getPaused()) {
                	resetTouchKeys();
                    this.addConfirmButtons();
                    b = true;
                }
                if (!b) {
                    // With no overlay, the board's cell regions are used, plus a 70×40 region at
                    // 85,8 that reports 524288.
                    this.board.addCellTouchRegions();
                    addTouchRegion(524288, 85, 8, 70, 40);
                }
                break;
            }
            
        }
        // Left and right touch regions are added in every state, then everything is registered.
        this.addLeftTouch();
        this.addRightTouch();
        registerTouchKeys();
    }
    
   
}
