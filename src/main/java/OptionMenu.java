import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Option menu drawn over the current frame: a title like ListScreen's, then up to four rows of
 * labels, the selected one highlighted in blue.
 */
public class OptionMenu {
	String[] labels;
	String title = "";
	boolean showing;

	public OptionMenu(String[] labels) {
		this.labels = labels;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean show) {
		showing = show;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Draws the rows labels[choices[i]] for i below lastOption, four at a time, in a window that
	 * keeps selected visible.
	 */
	public void paint(Graphics g, byte selected, byte lastOption, byte[] choices) {
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(136, 160, 224);
		g.fillRect(0, 3, w, 2);
		String t = " " + title + " ";
		int titleWidth = f.stringWidth(t);
		int x = (w - titleWidth) / 2;
		g.setColor(0xffffff);
		g.fillRect(x, 3, titleWidth, 2);
		g.setColor(0, 0, 0);
		g.drawString(t, x, 0, Graphics.TOP | Graphics.LEFT);

		int top = (selected < 4) ? 0 : selected - 3;
		for (int i = top; i < top + 4 && i < lastOption; i++) {
			int y = 14 + (i - top) * 12;
			if (i == selected) {
				g.setColor(0, 0, 255);
				g.fillRect(0, y - 1, w, 12);
				g.setColor(0xffffff);
			} else {
				g.setColor(0, 0, 0);
			}
			g.drawString(labels[choices[i]], 4, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
