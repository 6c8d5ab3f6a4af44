/*
 * Wraps a block of text into at most 30 lines that fit a given pixel width, then draws them in red
 * with an optional black outlined frame, scroll arrows and a second column. The constructor joins
 * the input lines and wraps them once. Update moves the first visible line and records a selection
 * from input bit flags, and paint draws from that line onward. getState returns the selection
 * code, which stays 0 until a select input arrives.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class TextPanel extends SceneNode {

	private String text;
	private int lineCount;
	private String[] lines = new String[LINES_MAX];
	/**
	 * Index of the first line drawn; update keeps it between 0 and the point where 11 lines
	 * remain.
	 */
	private int topLine;
	private int x;
	private int y;
	private int width;
	private boolean hidden = false;
	private int selectCode;
	private int selectedCode = 0;
	private boolean scrollable;
	private boolean framed =false;
	private int mode;
	private Font font;
	private int maxLineWidth = 0;

	private static final int LINES_MAX = 30;
	private static final int PADDING = 8;
	private static final int MODE_TEXTLIST = 1;


	public TextPanel(String[] textLines,int left,int top,int w,int h,int code,boolean frame,boolean scroll,boolean butted,boolean forceCentering,int fontSize) {

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		mode = MODE_TEXTLIST;
		framed = frame;
		text = "";

		for (int i = 0; i < textLines.length; i++) {
			if (textLines[i] != null) {
				text += textLines[i];
				// With several input lines, each ends with a space and a newline so wrapText
				// breaks after it; a single line is wrapped as it is.
				if (textLines.length>1) text+=" \n";
			}
		}
		topLine = 0;
		x = left;
		y = top;
		width = w;
		selectCode = code;

		scrollable = scroll;

		wrapText(text);
	}


	public int getState() { return selectedCode; }

	public void update(int pressed, int held) {
		if (selectCode != 0 || scrollable) {

			if (scrollable) {
				if ((pressed&2)!=0 && topLine>0) topLine--;
				// LINES_MAX-19 is 11, so scrolling down stops once 11 lines remain; with 15 lines,
				// topLine goes no higher than 4.
				if ((pressed&64)!=0 && (lineCount-topLine)>LINES_MAX-19) topLine++;
			}

			// Any of bits 256, 4 or 32 latches selectCode into selectedCode, and nothing here
			// resets it.
			if (selectCode!=0 && ((pressed&256) !=0 || (pressed&4)!=0 || (pressed&32)!=0)) {
				selectedCode = selectCode;
			}
		}		
	}
	
	
	
	public void paint(Graphics grx) {
		if(!hidden){
			int line=0;

			int paintX = x;
			int paintY = y;
			int myHeight = font.getHeight();

			if (mode == MODE_TEXTLIST) {

				grx.setFont(font);
				grx.setColor(0xFF0000);

				// -100 means centered on the screen
				if (paintX==-100) {
					// Centres around x 64: a widest line of 40 gives 44, or 40 when framed,
					// leaving room for the padding.
					paintX = 64-maxLineWidth/2;
					if(framed) paintX -= PADDING/2;
				}
				if (paintY==-100) {
					paintY = 64-lineCount*myHeight/2;
					if(framed) paintY -= PADDING/2;
				}

				// Empty text leaves lines[0] as an empty string, so no frame is drawn.
				if(framed && lines[0].length()>0){
					grx.setColor(0);
					grx.fillRect(paintX,paintY,maxLineWidth+PADDING,lineCount*myHeight+PADDING);
					grx.setColor(0xFF0000);
					grx.drawRect(paintX,paintY,maxLineWidth+PADDING,lineCount*myHeight+PADDING);
					paintX+=PADDING/2;
					paintY+=PADDING/2;
				}

				for (int i = topLine; i < lineCount; i++) {

					// text after '~' is drawn in a second column
					if(lines[i].indexOf('~') !=-1){
						grx.drawString(lines[i].substring(0,lines[i].indexOf('~')), paintX,paintY+line,Graphics.LEFT|Graphics.TOP);
						grx.drawString(lines[i].substring(lines[i].indexOf('~')+1), 88,paintY+line,Graphics.LEFT|Graphics.TOP);
					}
					else grx.drawString(lines[i], paintX,paintY+line,Graphics.LEFT|Graphics.TOP);
					line +=myHeight;
				}

			}
			
			if (scrollable) {
				grx.setColor(0);
				grx.fillRect(0, 108, 128, 20);
				grx.setColor(0xFF0000);
				if (topLine>0) {
					// up arrow
					grx.drawLine(61, 115, 67, 115);
					grx.drawLine(67, 115, 64, 109);
					grx.drawLine(64, 109, 61, 115);
				}
				if (lineCount-topLine>LINES_MAX-19) {
					// down arrow
					grx.drawLine(67, 118, 61, 118);
					grx.drawLine(61, 118, 64, 124);
					grx.drawLine(64, 124, 67, 118);
				}
			}
				
		}	
	}

	private void wrapText(String st) {
		int i = 0;
		int j = 0;
		int lineStart = 0;
		lineCount = 0;
		lines[0] = "";
		maxLineWidth =0;
		for (; i<st.length() && j<LINES_MAX; j++) {

			int lastspace = -1;
			int linewidth = 0;
			char ch;

			// spaces may run past the available width
			do {
				if ((ch = st.charAt(i)) == ' ') {
					lastspace = i;
				}
				linewidth += font.charWidth(ch);
				i++;
			} while (i<st.length() && ch!='\n' && (linewidth<=width-10 || ch==' '));
			if(linewidth >maxLineWidth) maxLineWidth =linewidth;
			int lineEnd;
			// On overflow the line ends at the last space or, without one, at the character before
			// the one that overflowed; lineEnd is inclusive.
			if (linewidth>width-10 && ch!=' ' && ch!='\n') lineEnd = (lastspace!=-1)?lastspace:i-2;
			else lineEnd = i-1;

			// a leading space is dropped from the line
			if (st.charAt(lineStart)==' ') {
				// A newline at lineEnd is left out of the line.
				lines[j] = st.substring(lineStart+1,ch=='\n'?lineEnd:lineEnd+1);
			} else {
				lines[j] = st.substring(lineStart,ch=='\n'?lineEnd:lineEnd+1);
			}
			lineStart = i = lineEnd+1;
		}
		lineCount = j;
	}

	public void setText(String st) {
		wrapText(st);
	}

	/**
	 * paint and setText both use lines, so call this only when the panel is no longer needed.
	 */
	public void release() {
		lines=null;
	}
	
}
