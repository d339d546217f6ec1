package com.norrivan.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * Shows an image scaled to the component's size. The owning window is packed whenever the shown
 * size changes, so a new frame comes up showing the whole image.
 */
public class ImageComponent extends JComponent
{
    private final Window owner;
    private Image image;
    private Dimension imageSize;

    public ImageComponent(Window owner)
    {
	this.owner = owner;
    }

    public void setImage(Image image)
    {
	this.image = image;
	// An explicit size wins; otherwise the image is shown at its own size.
	showSize(imageSize != null ? imageSize : new Dimension(image.getWidth(this), image.getHeight(this)));
	repaint();
    }

    public void setImageSize(Dimension size)
    {
	imageSize = size;
	// An explicit size sticks for later images until it is set again.
	showSize(size);
    }

    private void showSize(Dimension size)
    {
	// The window is packed only on a real change, so a stream of same-sized images does not
	// re-layout the window on every frame.
	if (!size.equals(getPreferredSize())) {
	    setPreferredSize(size);
	    owner.pack();
	}
    }

    @Override
    protected void paintComponent(Graphics g)
    {
	if (image != null) {
	    // The image is scaled to whatever size the layout gives the component.
	    g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
    }
}
