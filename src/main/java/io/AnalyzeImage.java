package io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads an Analyze 7.5 pair of 8 bit voxels: the 348 byte .hdr and the .img beside it, one byte
 * per voxel, x varying fastest, then y, then z.
 */
public class AnalyzeImage {
	public int dimX;
	public int dimY;
	public int dimZ;

	public float vx;
	public float vy;
	public float vz;

	/** The offset "x y z" that the writers keep in the description field, else 0 0 0. */
	public int[] offset = new int[3];

	public byte[] data;

	/**
	 * Returns the absolute path of f without the file name's extension: /data/scan.v1.hdr gives
	 * /data/scan.v1, and /a.b/scan stays whole.
	 */
	public static String absolutePathWithoutExtension(File f) {
		String path = f.getAbsolutePath();
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
	}

	/**
	 * Reads the header hdrFile and the .img of the same name.
	 */
	public AnalyzeImage(File hdrFile) throws IOException {
		byte[] header = new byte[348];
		try (DataInputStream in = new DataInputStream(new FileInputStream(hdrFile))) {
			in.readFully(header);
		}
		ByteBuffer b = ByteBuffer.wrap(header);
		// sizeof_hdr is 348 in the header's own byte order, so a little-endian header shows here.
		if (b.getInt(0) != 348) {
			b.order(ByteOrder.LITTLE_ENDIAN);
		}
		dimX = b.getShort(42);
		dimY = b.getShort(44);
		dimZ = b.getShort(46);
		if (b.getShort(72) != 8) {
			throw new IOException(hdrFile + " is not an 8 bit image");
		}
		vx = b.getFloat(80);
		vy = b.getFloat(84);
		vz = b.getFloat(88);

		String[] description = new String(header, 148, 80).trim().split("\\s+");
		try {
			for (int i = 0; i < 3; i++) {
				offset[i] = Integer.parseInt(description[i]);
			}
		} catch (RuntimeException noOffset) {
			offset = new int[3];
		}

		String path = hdrFile.getPath();
		File imgFile = new File(path.substring(0, path.length() - 4) + ".img");
		data = new byte[dimX * dimY * dimZ];
		try (DataInputStream in = new DataInputStream(new FileInputStream(imgFile))) {
			in.readFully(data);
		}
	}
}
