/*
 * Compares a source image with an observed image after mapping the observed image through a 4x4
 * transform, and labels where each one is nonzero. The constructor builds a forward matrix and an
 * inverse matrix that both include the observed offset. GenerateImage bounds the transformed
 * observed image and resamples it into a buffer by nearest-voxel lookup, split across threads by
 * slice. It then finds the boxes around nonzero voxels in both images and calls Resize, which
 * fills a labelled volume over the union of those boxes and counts voxels where only one image is
 * nonzero. Results go to static fields of Main and, outside console mode, to its window.
 */
package generate;

import Jama.Matrix;

import main.Main;

import show2D.ResultImageFrame;

public class GenerateResultImage {

	/**
	 * Size of the observed image in voxels. It sets the corners that are transformed and the
	 * bounds checked on every lookup.
	 */
	private int x;
	private int y;
	private int z;

	Matrix transfmMatrix;
	Matrix invTransfmMatrix;

	/**
	 * Bounding box of the eight transformed observed corners. GenImage later rounds the three
	 * minimums, which then mark common coordinate 0 of the buffer.
	 */
	double maxOfX;
	double maxOfY;
	double maxOfZ;
	double minOfX;
	double minOfY;
	double minOfZ;

	double oVx;
	double oVy;
	double oVz;
	double sVy;
	double sVz;
	double sVx;

	/**
	 * Union of the per-thread boxes of nonzero voxels, in buffer indices.
	 */
	int maxOfXr;
	int maxOfYr;
	int maxOfZr;
	int minOfXr;
	int minOfYr;
	int minOfZr;

	/**
	 * Box of nonzero voxels in the source image, in source voxel indices.
	 */
	int maxOfXrr;
	int maxOfYrr;
	int maxOfZrr;
	int minOfXrr;
	int minOfYrr;
	int minOfZrr;	
	

	/**
	 * Resamples slices from to to-1 of the buffer. Each task writes only its own k range and its
	 * own row minI of minM, so tasks never write the same element.
	 */
	public class Transform implements Runnable {
		
		int from;
		int to;
		int minI;
		double[][] invMatrix;
		
		public Transform( int from, int to, int minIndex, double[][] invMatrix){
			this.from= from;
			this.to = to;
			minI = minIndex;
			this.invMatrix = invMatrix;
		}
		/**
		 * Buffer voxel (i,j,k) stands for common point (minOfX+i, minOfY+j, minOfZ+k). Row r of
		 * invMatrix times that point is built by adding one column per step instead of
		 * multiplying. For example, t11x starts at inv[0][0]*minOfX and gains inv[0][0] for each
		 * i.
		 */
		@Override
		public void run() {
			int i, j, k;
			int xt, yt, zt;
			byte imgByte = 0;
			int SourceSliceArea;
			double t11x, t21x, t31x, t12y, t22y, t32y, t13z, t23z, t33z, initT12y, initT22y, initT32y, initT11x, initT21x, initT31x;


			SourceSliceArea = x * y;
			
			// minOfX, minOfY and minOfZ were already rounded by GenImage, so index 0 maps to a
			// whole common coordinate.
			initT12y = minOfY * invMatrix[0][1];
			initT22y = minOfY * invMatrix[1][1];
			initT32y = minOfY * invMatrix[2][1];
			
			initT11x = minOfX * invMatrix[0][0];
			initT21x = minOfX * invMatrix[1][0];
			initT31x = minOfX * invMatrix[2][0];
			
			t13z = invMatrix[0][3] + (minOfZ+from) * invMatrix[0][2];
			t23z = invMatrix[1][3] + (minOfZ+from) * invMatrix[1][2];
			t33z = invMatrix[2][3] + (minOfZ+from) * invMatrix[2][2];

			
			// Sentinels: if a task finds no nonzero voxel, its row keeps MAX for the minimums and
			// MIN for the maximums. This leaves the later min and max fold unchanged.
			minM[minI][0][2] = Integer.MAX_VALUE;
			minM[minI][0][1] = Integer.MAX_VALUE;
			minM[minI][0][0] = Integer.MAX_VALUE;
			minM[minI][1][2] = Integer.MIN_VALUE;
			minM[minI][1][1] = Integer.MIN_VALUE;
			minM[minI][1][0] = Integer.MIN_VALUE;

			for (k = from; k < to; k++) {
				t12y = initT12y;
				t22y = initT22y;
				t32y = initT32y;
				for (j = 0; j < obsY; j++) {
					t11x = initT11x;
					t21x = initT21x;
					t31x = initT31x;
					for (i = 0; i < obsX; i++) {
						// map the result voxel back into the observed image
						xt = (int) Math.round(t11x + t12y + t13z);
						yt = (int) Math.round(t21x + t22y + t23z);
						zt = (int) Math.round(t31x + t32y + t33z);
						t11x += invMatrix[0][0];
						t21x += invMatrix[1][0];
						t31x += invMatrix[2][0];
						// Points that land outside the observed image leave the buffer at its
						// initial 0.
						if (zt < z && yt < y && xt < x && zt >= 0 && yt >= 0 && xt >= 0) {
							// The observed data is stored with x fastest, then y, then z.
							imgByte = Main.ObservedImageData[zt * SourceSliceArea + (yt * x) + xt];
							XorImagePuffer[i][j][k] =imgByte;
							if (imgByte != 0) {
								if (i > minM[minI][1][0]) { 
									minM[minI][1][0] = i;
								}
								if (j > minM[minI][1][1]) {
									minM[minI][1][1] = j;
								}
								if (k > minM[minI][1][2]) {
									minM[minI][1][2] = k;
								}
								if (i < minM[minI][0][0]) {
									minM[minI][0][0] = i;
								}
								if (j < minM[minI][0][1]) {
									minM[minI][0][1] = j;
								}
								if (k < minM[minI][0][2]) {
									minM[minI][0][2] = k;
								}

							}
						}

					}
					t12y += invMatrix[0][1];
					t22y += invMatrix[1][1];
					t32y += invMatrix[2][1];
				}
				t13z += invMatrix[0][2];
				t23z += invMatrix[1][2];
				t33z += invMatrix[2][2];
			}

		}

	}
	/**
	 * Union box of the registered and source objects in common coordinates. Resize uses it as the
	 * output extent and origin.
	 */
	int min1 = 0;
	int min2 = 0;
	int min3 = 0;
	int max1 = 0;
	int max2 = 0;
	int max3 = 0;

	int offsX, offsY, offsZ;
	/**
	 * Buffer size. It is static and read by every Transform task.
	 */
	public static int obsX, obsY, obsZ;
	public int obsXr, obsYr, obsZr;
	public int offResX, offResY, offResZ;

	public static int whiteVoxel;
	public static int badVoxel;
	public static int sourceWhiteVoxel;
	public static int xorWhiteVoxel;
	/**
	 * Resampled observed image, indexed [x][y][z] in buffer indices.
	 */
	byte[][][] XorImagePuffer;
	/**
	 * Per-thread boxes as [thread][0 for min, 1 for max][axis 0=x, 1=y, 2=z].
	 */
	int[][][] minM;

	double[][] invMatrix;
	
	/**
	 * transfmMatrix becomes inverse(M) times a shift by +offset, mapping observed voxel indices to
	 * common space. invTransfmMatrix becomes a shift by -offset times M, mapping common points
	 * back to observed voxel indices. The two are inverses of each other.
	 */
	public GenerateResultImage(int x, int y, int z, Matrix M) {
		
		this.x = x;
		this.y = y;
		this.z = z;

		offsX = Main.ObservedOffset[0];
		offsY = Main.ObservedOffset[1];
		offsZ = Main.ObservedOffset[2];

		oVx = Main.oVx;
		oVy = Main.oVy;
		oVz = Main.oVz;
		sVx = Main.sVx;
		sVy = Main.sVy;
		sVz = Main.sVz;
		

		invTransfmMatrix = M.copy();
		transfmMatrix = invTransfmMatrix.inverse();

		Matrix T1 = Matrix.identity(4, 4);
		T1.set(0, 0, oVx);
		T1.set(1, 1, oVy);
		T1.set(2, 2, oVz);

		Matrix T3 = Matrix.identity(4, 4);
		T3.set(0, 0, sVx);
		T3.set(1, 1, sVy);
		T3.set(2, 2, sVz);

		Matrix T2 = Matrix.identity(4, 4);
		T2.set(0, 0, 1.0 / sVx);
		T2.set(1, 1, 1.0 / sVy);
		T2.set(2, 2, 1.0 / sVz);

		Matrix T4 = Matrix.identity(4, 4);
		T4.set(0, 0, 1 / oVx);
		T4.set(1, 1, 1 / oVy);
		T4.set(2, 2, 1 / oVz);

		Matrix T22 = Matrix.identity(4, 4);
		T22.set(0, 3, -offsX);
		T22.set(1, 3, -offsY);
		T22.set(2, 3, -offsZ);
		Matrix T11 = Matrix.identity(4, 4);
		T11.set(0, 3, offsX);
		T11.set(1, 3, offsY);
		T11.set(2, 3, offsZ);

		transfmMatrix = transfmMatrix.times(T11);
		invTransfmMatrix = T22.times(invTransfmMatrix);

		
		// Jama returns its internal array. Every thread reads it and none writes to it.
		invMatrix = invTransfmMatrix.getArray();
			

	}

	public void GenerateImage() {
		
		if (!Main.isConsole)//console Version
			Main.frame.SetMainTitle(" - Generating Result image...");
		
		long start = System.currentTimeMillis();
		
		getDimensionsOfGenImage();
		GenImage();

		// For example, obsZ=100 gives 64 threads with fragment 1. Threads 0 to 62 take one slice
		// each, and the last takes slices 63 to 99. If obsZ is smaller than the thread count,
		// fragment is 0 and only the last thread gets slices.
		int nrOfProcessors = 64;

		if (obsZ < 30)
			nrOfProcessors = 8;
		else if (obsZ < 60)
			nrOfProcessors = 32;
		if(!Main.isMultiCore) nrOfProcessors = 1;

		int fragment = obsZ / nrOfProcessors;
		Transform[] trans = new Transform[nrOfProcessors];
		Thread[] thread = new Thread[nrOfProcessors];
		// Allocated before any thread starts, because run writes its row at once.
		minM = new int[nrOfProcessors][2][3];

		int sliceFrom = 0, sliceTo = fragment;
		for (int i = 0; i < nrOfProcessors-1; i++) {
			trans[i] = new Transform( sliceFrom, sliceTo, i, invMatrix);
			sliceFrom = sliceTo;
			sliceTo += fragment;
		}
		// the last thread also takes the remaining slices
		trans[nrOfProcessors-1] = new Transform( sliceFrom, obsZ, nrOfProcessors-1, invMatrix);
		
		for (int i = 0; i < nrOfProcessors; i++) {
			thread[i] = new Thread(trans[i]);
			thread[i].start();
		}

		// All tasks must finish before minM and the buffer are read. An interrupt is printed and
		// the loop moves on to the next join.
		for (int i = 0; i < nrOfProcessors; i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		maxOfZrr = Integer.MIN_VALUE;
		maxOfYrr = Integer.MIN_VALUE;
		maxOfXrr = Integer.MIN_VALUE;
		minOfZrr = Integer.MAX_VALUE;
		minOfYrr = Integer.MAX_VALUE;
		minOfXrr = Integer.MAX_VALUE;
		
		int index =0;
		// Walks imageData in storage order (x fastest), so index tracks (i,j,k) without
		// multiplying.
		for (int k = 0; k < Main.sourceImage.dimZ; k++) {
			for (int j = 0; j < Main.sourceImage.dimY; j++) {
				for (int i = 0; i < Main.sourceImage.dimX; i++) {

					if (Main.imageData[index] != 0) {
						if (i > maxOfXrr) {
							maxOfXrr = i;
						}
						if (j > maxOfYrr) {
							maxOfYrr = j;
						}
						if (k > maxOfZrr) {
							maxOfZrr = k;
						}
						if (i < minOfXrr) {
							minOfXrr = i;
						}
						if (j < minOfYrr) {
							minOfYrr = j;
						}
						if (k < minOfZrr) {
							minOfZrr = k;
						}

					}
					index++;
				}

			}
		}
		
			// Fold the per-thread rows into one box. Sentinel rows from empty tasks do not change
			// it.
			maxOfXr  = getMaxX(minM,nrOfProcessors);
			maxOfYr  = getMaxY(minM,nrOfProcessors);
			maxOfZr  = getMaxZ(minM,nrOfProcessors);
			minOfXr  = getMinX(minM,nrOfProcessors);
			minOfYr = getMinY(minM,nrOfProcessors);
			minOfZr = getMinZ(minM,nrOfProcessors);
			
			// Buffer indices plus the rounded minimum give common coordinates. Source indices plus
			// SourceOffset give the same space.
			int minXreg = minOfXr + (int) Math.round(minOfX);
			int minYreg = minOfYr + (int) Math.round(minOfY);
			int minZreg = minOfZr + (int) Math.round(minOfZ);
			
			int maxXreg = maxOfXr + (int) Math.round(minOfX);
			int maxYreg = maxOfYr + (int) Math.round(minOfY);
			int maxZreg = maxOfZr + (int) Math.round(minOfZ);
			
			int minXo = minOfXrr + Main.SourceOffset[0];
			int minYo = minOfYrr + Main.SourceOffset[1];
			int minZo = minOfZrr + Main.SourceOffset[2];
			
			int maxXo = maxOfXrr + Main.SourceOffset[0];
			int maxYo = maxOfYrr + Main.SourceOffset[1];
			int maxZo = maxOfZrr + Main.SourceOffset[2];
			
			// Take the smaller minimum and the larger maximum on each axis, so the box covers both
			// objects.
			if(minXreg> minXo)min1=minXo; else min1=minXreg;
			if(minYreg> minYo)min2=minYo; else min2=minYreg;
			if(minZreg> minZo)min3=minZo; else min3=minZreg;
			if(maxXreg< maxXo)max1=maxXo; else max1=maxXreg;
			if(maxYreg< maxYo)max2=maxYo; else max2=maxYreg;
			if(maxZreg< maxZo)max3=maxZo; else max3=maxZreg;
			
		
		
		
		Resize();

		long end = System.currentTimeMillis();
		
		if (!Main.isConsole) { //console Version
			Main.frame.SetMainTitle(" - Generating Result image... finished! ("
							+ ((end - start) / 1000.0) + " sec)");
		Main.resultGenTime = (end - start) / 1000.0F;
		
		// Delta error is badVoxel / (xorWhiteVoxel + sourceWhiteVoxel) as a percent, rounded to
		// six decimals. For example, 50 / 2000 = 0.025, times 1e8 is 2,500,000, and divided by 1e6
		// gives 2.5%. If both counts are 0, the division gives NaN and Math.round returns 0.
		Main.lblGeometricError.setText("Delta error: "
				+ Math.round(((double) badVoxel
						/ (xorWhiteVoxel + sourceWhiteVoxel) * 100000000.0)) / 1000000.0
				+ "%  (" + badVoxel + " voxel difference)");
		

	
		
		Main.XorFrame = new ResultImageFrame(obsXr, obsYr, obsZr);
		
		
		}else
			Main.resultGenTime = (end - start) / 1000.0F;	
		Main.delt = Math.round(((double) badVoxel
				/ (xorWhiteVoxel + sourceWhiteVoxel) * 100000000.0)) / 1000000.0;

	}
	
	/**
	 * Each getter folds over the first count rows of regions. With count 0 it returns its
	 * sentinel.
	 */
	public int getMinX(int[][][] regions, int count){
		int min =Integer.MAX_VALUE;
		
		for (int i = 0; i < count; i++) {
			if(regions[i][0][0]<min)min=regions[i][0][0];
		}
		return min;
		
	}
public int getMaxX(int[][][] regions, int count){
	int max = Integer.MIN_VALUE;
	for (int i = 0; i < count; i++) {
		if(regions[i][1][0]>max)max=regions[i][1][0];
	}
	return max;
		
	}
public int getMinY(int[][][] regions, int count){
	int min = Integer.MAX_VALUE;
	for (int i = 0; i < count; i++) {
		if(regions[i][0][1]<min)min=regions[i][0][1];
	}
	return min;
	
}
public int getMaxY(int[][][] regions, int count){
	int max = Integer.MIN_VALUE;
	for (int i = 0; i < count; i++) {
		if(regions[i][1][1]>max)max=regions[i][1][1];
	}
	return max;
		
	}

public int getMinZ(int[][][] regions, int count){
	int min =Integer.MAX_VALUE;
	
	for (int i = 0; i < count; i++) {
		if(regions[i][0][2]<min)min=regions[i][0][2];
	}
	return min;
	
}
public int getMaxZ(int[][][] regions, int count){
int max = Integer.MIN_VALUE;
for (int i =0; i < count; i++) {
	if(regions[i][1][2]>max)max=regions[i][1][2];
}

	return max;
}

	/**
	 * Maps all eight corners of the observed image, because after a rotation any corner can be the
	 * extreme on any axis.
	 */
	private void getDimensionsOfGenImage() {
		int i;
		maxOfZ = -Double.MAX_VALUE;
		maxOfY = -Double.MAX_VALUE;
		maxOfX = -Double.MAX_VALUE;
		minOfZ = Double.MAX_VALUE;
		minOfY = Double.MAX_VALUE;
		minOfX = Double.MAX_VALUE;

		// corners of the observed image
		double[] point1 = { 0.0, 0.0, 0.0, 1.0 };
		double[] point2 = { 0.0, 0.0, z - 1.0, 1.0};
		double[] point3 = { x - 1.0, 0.0, z - 1.0, 1.0};
		double[] point4 = { x - 1.0, 0.0, 0.0, 1.0};
		double[] point5 = { 0.0, y - 1.0, 0.0, 1.0};
		double[] point6 = { 0.0, y - 1.0, z - 1.0, 1.0};
		double[] point7 = { x - 1.0, y - 1.0, z - 1.0, 1.0};
		double[] point8 = { x - 1.0, y - 1.0, 0.0, 1.0};

		Matrix[] points = new Matrix[8];
		points[0] = new Matrix(point1, 4);
		points[1] = new Matrix(point2, 4);
		points[2] = new Matrix(point3, 4);
		points[3] = new Matrix(point4, 4);
		points[4] = new Matrix(point5, 4);
		points[5] = new Matrix(point6, 4);
		points[6] = new Matrix(point7, 4);
		points[7] = new Matrix(point8, 4);

		points[0] = transfmMatrix.times(points[0]);
		points[1] = transfmMatrix.times(points[1]);
		points[2] = transfmMatrix.times(points[2]);
		points[3] = transfmMatrix.times(points[3]);
		points[4] = transfmMatrix.times(points[4]);
		points[5] = transfmMatrix.times(points[5]);
		points[6] = transfmMatrix.times(points[6]);
		points[7] = transfmMatrix.times(points[7]);

		for (i = 0; i < 8; i++) {
			if (points[i].get(0, 0) > maxOfX) {
				maxOfX = points[i].get(0, 0);
			}
			if (points[i].get(1, 0) > maxOfY) {
				maxOfY = points[i].get(1, 0);
			}
			if (points[i].get(2, 0) > maxOfZ) {
				maxOfZ = points[i].get(2, 0);
			}
			if (points[i].get(0, 0) < minOfX) {
				minOfX = points[i].get(0, 0);
			}
			if (points[i].get(1, 0) < minOfY) {
				minOfY = points[i].get(1, 0);
			}
			if (points[i].get(2, 0) < minOfZ) {
				minOfZ = points[i].get(2, 0);
			}
		}
	}

	/**
	 * The span is truncated, and 1 is added so both end voxels fit. For example, a span from 2.3
	 * to 9.8 gives (int)7.5+1 = 8. Rounding the minimums after allocating makes buffer index 0 a
	 * whole coordinate.
	 */
	public void GenImage() {
		obsX = (int) Math.abs(maxOfX - minOfX) + 1;
		obsY = (int) Math.abs(maxOfY - minOfY) + 1;
		obsZ = (int) Math.abs(maxOfZ - minOfZ) + 1;

		XorImagePuffer = new byte[obsX][obsY][obsZ];
		
		minOfX = Math.round(minOfX);
		minOfY = Math.round(minOfY);
		minOfZ = Math.round(minOfZ);

	}

	public void Resize() {
		int i, j, k, cx, cy, cz, index, row, slice;
		int srcX, srcY, srcZ;
		int plainArea;
		int registeredValue;
		int sourceValue;
		int regOffX, regOffY, regOffZ, sourceOffX, sourceOffY, sourceOffZ;
		int resizeOffX, resizeOffY, resizeOffZ;

		// Output extent is the union box. Its origin min1..min3 is published as RegOffset, so
		// outside code can place XorImage in common space.
		obsXr = max1 - min1+1;
		obsYr = max2 - min2+1;
		obsZr = max3 - min3+1;
		Main.XorImage = new byte[obsXr * obsYr * obsZr];
		Main.RegSize[0] = obsXr;
		Main.RegSize[1] = obsYr;
		Main.RegSize[2] = obsZr;
		Main.RegOffset[0] = min1;
		Main.RegOffset[1] = min2;
		Main.RegOffset[2] = min3;

		srcX = Main.sourceImage.dimX;
		srcY = Main.sourceImage.dimY;
		srcZ = Main.sourceImage.dimZ;
		plainArea = srcX * srcY;
		xorWhiteVoxel = 0;
		sourceWhiteVoxel = 0;
		badVoxel = 0;
		index = 0;
		resizeOffX = min1;
		resizeOffY = min2;
		resizeOffZ = min3;
		regOffX = (int) Math.round(minOfX);
		regOffY = (int) Math.round(minOfY);
		regOffZ = (int) Math.round(minOfZ);
		sourceOffX = Main.SourceOffset[0];
		sourceOffY = Main.SourceOffset[1];
		sourceOffZ = Main.SourceOffset[2];
		
		for (k = 0; k < obsZr; k++) {
			cz = k + resizeOffZ;
			// slice and row can be negative outside the source image. They are only used after the
			// bounds check below.
			slice = (cz - sourceOffZ) * plainArea;
			for (j = 0; j < obsYr; j++) {
				cy = j + resizeOffY;
				row = (cy - sourceOffY) * srcX;
				for (i = 0; i < obsXr; i++) {
					cx = i + resizeOffX;
					registeredValue = 0;
					sourceValue = 0;
					// An index outside the buffer throws and is treated as empty. XorImage[index]
					// then keeps the 0 from its allocation.
					try {
						Main.XorImage[index] = XorImagePuffer[cx - regOffX][cy
						                									- regOffY][cz - regOffZ];
						registeredValue = Main.XorImage[index];
					} catch (Exception e) {
						registeredValue = 0;
					}
					if (cx - sourceOffX >= 0 && cx - sourceOffX < srcX && cy
							- sourceOffY >= 0 && cy - sourceOffY < srcY && cz
							- sourceOffZ >= 0 && cz - sourceOffZ < srcZ) {
						try {
							sourceValue = Main.imageData[slice + row
									+ cx - sourceOffX];
						} catch (Exception e) {
							sourceValue = 0;
						}
					}

					if (registeredValue != 0) {
						xorWhiteVoxel++;
					}
					if (sourceValue != 0) {
						sourceWhiteVoxel++;
					}
					// Any nonzero value is object, so only presence is compared.
					if ((sourceValue != 0) != (registeredValue != 0)) {
						badVoxel++;
					}
					// 5: only registered, 10: only source, 15: both
					if (registeredValue != 0 && sourceValue == 0) {
						Main.XorImage[index] = 5;
					} else if (registeredValue == 0 && sourceValue != 0) {
						Main.XorImage[index] = 10;
					} else if (registeredValue != 0 && sourceValue != 0) {
						Main.XorImage[index] = 15;
					}

					// Output is stored with x fastest, so index = (k*obsYr + j)*obsXr + i.
					index++;
				}
			}
		}
	}
}
