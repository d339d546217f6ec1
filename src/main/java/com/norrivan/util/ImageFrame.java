/*
 * Shows an image in a window with a one-line text label underneath. The ImageComponent fills the
 * content pane, and the label sits at the bottom edge. Both are set through the frame's setters.
 */
package com.norrivan.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * A frame to display an image, together with a text field.
 */
public class ImageFrame extends JFrame
{
    private final ImageComponent ic;
    private final JLabel txt;

    public ImageFrame(String title)
    {
	super(title);
	Container contentPane = getContentPane();
	ic = new ImageComponent(this);
	contentPane.add(ic);
	txt = new JLabel("   ");
	// Style 0 is the plain font style.
	txt.setFont(new Font("Monospaced",0,12));
	contentPane.add(txt, BorderLayout.PAGE_END);
	// Closing this window ends the whole JVM.
	setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    public void setImageSize(int h, int w)
    {
	ic.setImageSize(new Dimension(h, w));
    }

    public void setImage(Image image)
    {
	ic.setImage(image);
    }

    public void setText(String text)
    {
	txt.setText(text);
    }
}
