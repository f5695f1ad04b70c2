/*
 * Shows a read-only, borderless, blue JTextField that acts as a hyperlink. The constructor takes
 * the component's starting font as the normal font and derives an underlined copy of it. Mouse
 * enter and exit swap the font and cursor between the two states, and a click opens the stored URI
 * in the system browser, with an error dialog over the given frame if that fails.
 */
package br.zalbetix.gui.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class TspdLinkLabel extends JTextField {
        
    /**
     * Target of a click, passed as is to Desktop.browse.
     */
    private URI link;
    /**
     * Owner of the dialog shown when browse throws IOException.
     */
    private Frame frame;
    private Font mouseOutFont;
    private Font mouseOverFont;
    private Cursor mouseOverCursor = new Cursor(Cursor.HAND_CURSOR);
    private Cursor mouseOutCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    public TspdLinkLabel(String label, URI link, Frame frame, String toolTipText) {
        // Must run before generateMouseOverFont, which reads mouseOutFont to build the underlined
        // variant.
        setMouseOutFont(getFont());
        setLink(link);
        setFrame(frame); 
        setForeground(Color.BLUE);
        setToolTipText(toolTipText);
        setBorder(null);
        setText(label);
        setEditable(false);
        setColumns(10);
        generateMouseOverFont();
    }
        
    /**
     * Calling super first keeps the normal dispatch to registered mouse listeners. Other event
     * IDs, such as press and release, only get that default handling.
     */
    @Override protected final void processMouseEvent(MouseEvent event) {
        super.processMouseEvent(event);
        if (event.getID() == MouseEvent.MOUSE_ENTERED) {
           setFont(mouseOverFont);
           setCursor(mouseOverCursor);
        } else if (event.getID() == MouseEvent.MOUSE_EXITED) {
           setFont(mouseOutFont);
           setCursor(mouseOutCursor);
        } else if (event.getID() == MouseEvent.MOUSE_CLICKED) {
            openLink();
        }
    }

    /**
     * Copies the name, style and size of mouseOutFont and adds UNDERLINE_ON, so hovering only adds
     * an underline; a plain 12-point font becomes the same font underlined. It runs once, so a
     * later setMouseOutFont does not rebuild this font.
     */
    private void generateMouseOverFont() {
        mouseOverFont = new Font(mouseOutFont.getName(), mouseOutFont.getStyle(),
             mouseOutFont.getSize());

        Map map = new HashMap();
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        mouseOverFont = mouseOverFont.deriveFont(map);
    }

    private void openLink() {
        try {
            Desktop.getDesktop().browse(link);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Não há um navegador instalado.");
        }
    }

    public final URI getLink() {
        return link;
    }

    public final void setLink(URI link) {
        this.link = link;
    }

    public final Frame getFrame() {
        return frame;
    }

    public final void setFrame(Frame frame) {
        this.frame = frame;
    }

    public final Font getMouseOutFont() {
        return mouseOutFont;
    }

    public final void setMouseOutFont(Font mouseOutFont) {
        this.mouseOutFont = mouseOutFont;
    }

    public final Font getMouseOverFont() {
        return mouseOverFont;
    }

    public final void setMouseOverFont(Font mouseOverFont) {
        this.mouseOverFont = mouseOverFont;
    }

    public final Cursor getMouseOverCursor() {
        return mouseOverCursor;
    }

    public final void setMouseOverCursor(Cursor mouseOverCursor) {
        this.mouseOverCursor = mouseOverCursor;
    }

    public final Cursor getMouseOutCursor() {
        return mouseOutCursor;
    }

    protected final void setMouseOutCursor(Cursor mouseOutCursor) {
        this.mouseOutCursor = mouseOutCursor;
    }
}
