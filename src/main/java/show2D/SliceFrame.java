package show2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A window that shows one z slice of a byte volume (x varying fastest, then y, then z) and a
 * slider that moves through the slices. It opens when it is constructed; the subclasses choose
 * the colour of each voxel value.
 */
public abstract class SliceFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/** Selects the slice shown, 0 to z-1. */
	public JSlider slider;
	/** The slice shown, one pixel a voxel. */
	public BufferedImage image;

	private byte[] data;

	protected SliceFrame(String title, byte[] data, int x, int y, int z) {
		super(title);
		this.data = data;
		image = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		slider = new JSlider(0, z - 1, z / 2);
		JLabel sliceLabel = new JLabel();
		JPanel slicePanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
			}
		};
		int zoom = Math.max(1, 400 / Math.max(x, y));
		slicePanel.setPreferredSize(new Dimension(x * zoom, y * zoom));
		slider.addChangeListener(e -> {
			showSlice(slider.getValue());
			sliceLabel.setText("Slice " + (slider.getValue() + 1) + " of " + z);
			slicePanel.repaint();
		});
		showSlice(slider.getValue());
		sliceLabel.setText("Slice " + (slider.getValue() + 1) + " of " + z);

		JPanel south = new JPanel(new BorderLayout());
		south.add(sliceLabel, BorderLayout.WEST);
		south.add(slider, BorderLayout.CENTER);
		getContentPane().add(slicePanel, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}

	private void showSlice(int k) {
		int x = image.getWidth();
		int y = image.getHeight();
		for (int j = 0; j < y; j++) {
			for (int i = 0; i < x; i++) {
				image.setRGB(i, j, colour(data[(k * y + j) * x + i]));
			}
		}
	}

	/** The RGB colour of a voxel value. */
	protected abstract int colour(byte value);
}
