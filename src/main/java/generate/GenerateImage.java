/*
 * Resamples the source volume in Main.imageData through an affine matrix into a new byte volume,
 * then crops it to the box around its nonzero voxels. The constructor folds the voxel sizes and
 * the source offset into a forward matrix and its exact inverse. GenerateObservedImage then
 * transforms the eight source corners to size the output grid, and splits its slices among
 * Transform workers that fill each output voxel from the nearest source voxel. It merges the
 * workers' per-thread bounds and has Resize copy the cropped block into Main.ObservedImageData.
 * The bounds and grid minimums are fields shared by these steps, so they must run in that order.
 */
package generate;

import Jama.Matrix;

import main.Main;

import show2D.ObservedImageFrame;

public class GenerateImage {
	
	/**
	 * Source volume dimensions in voxels; Main.imageData is read as z slices of y rows of x bytes.
	 */
	private int x;
	private int y;
	private int z;
	
	/**
	 * Bounding box of the transformed source corners in output voxel units; the minimums become
	 * the grid origin once GenImage rounds them.
	 */
	double maxOfX;
	double maxOfY;
	double maxOfZ;
	
	double minOfX;
	double minOfY;
	double minOfZ;
	
	double vx;
	double vy;
	double vz;
	
	/**
	 * Size of the uncropped output grid, which is also the layout of ObservedImageDataPuffer.
	 */
	public static int obsX;
	public static int obsY;
	public static int obsZ;
	
	/**
	 * Size of the cropped output written to Main.ObservedImageData.
	 */
	public static int obsXr;
	public static int obsYr;
	public static int obsZr;
	
	public static int offsX;
	public static int offsY;
	public static int offsZ;
	
	/**
	 * Inclusive bounds of the nonzero voxels in uncropped grid indices, merged from minM.
	 */
	public static int maxOfXr;
	public static int maxOfYr;
	public static int maxOfZr;
	
	public static int minOfXr;
	public static int minOfYr;
	public static int minOfZr;
	

	
	public static int maxOfXr1;
	public static int maxOfYr1;
	public static int maxOfZr1;
	
	public static int minOfXr1;
	public static int minOfYr1;
	public static int minOfZr1;


	
	public static int maxOfXr2;
	public static int maxOfYr2;
	public static int maxOfZr2;
	
	public static int minOfXr2;
	public static int minOfYr2;
	public static int minOfZr2;
	
	Matrix transfmMatrix;
	Matrix invTransfmMatrix;
	
	/**
	 * Row-major array of the inverse matrix, read by every worker; it maps an output grid point to
	 * a source voxel index.
	 */
	double[][] invMatrix;

	// temp variables
	byte[] ObservedImageDataPuffer;

	/**
	 * One entry per worker: [w][0] holds the x, y, z minimums of its nonzero voxels and [w][1] the
	 * maximums, so threads never write a shared slot.
	 */
	int[][][] minM;
	
	public GenerateImage(int x, int y, int z, Matrix M){
		this.x = x;
		this.y = y;
		this.z = z;
		
		offsX = Main.SourceOffset[0];
		offsY = Main.SourceOffset[1];
		offsZ = Main.SourceOffset[2];
		
		vx = Main.sVx;
		vy = Main.sVy;
		vz = Main.sVz;
		
		// The output keeps the source voxel spacing.
		Main.oVx = (float) vx;
		Main.oVy = (float) vy;
		Main.oVz = (float) vz;
		
		transfmMatrix = M.copy();
		invTransfmMatrix = transfmMatrix.inverse();
		
		// voxel space transforms
		Matrix T1 = Matrix.identity(4, 4);
		T1.set(0, 0, vx);
		T1.set(1, 1, vy);
		T1.set(2, 2, vz);
		
		Matrix T2 = Matrix.identity(4, 4);
		T2.set(0, 0, 1/vx);
		T2.set(1, 1, 1/vy);
		T2.set(2, 2, 1/vz);
		
		
		
		// offset transforms
		Matrix T22 = Matrix.identity(4, 4);
		T22.set(0, 3, -offsX);
		T22.set(1, 3, -offsY);
		T22.set(2, 3, -offsZ);
		
		Matrix T11 = Matrix.identity(4, 4);
		T11.set(0, 3, offsX);
		T11.set(1, 3, offsY);
		T11.set(2, 3, offsZ);
		
		// offset included in transform and scalefactor
		transfmMatrix = T2.times(transfmMatrix).times(T1).times(T11);
		
		// T2 is the inverse of T1 and T22 the inverse of T11, so this product is the exact inverse
		// of the forward matrix above.
		invTransfmMatrix = T22.times(T2).times(invTransfmMatrix).times(T1);
		
		
		invMatrix = invTransfmMatrix.getArray();
	}
	
	public class Transform implements Runnable{
		
		int from;
		int to;
		int minI;
		
		double[][] invMatrix;
		
		/**
		 * f and t give the half-open slice range [f, t) of the output grid, and minMax selects
		 * this worker's row of minM.
		 */
		public Transform(int f, int t, int minMax, double[][] invMatrix){
			this.from = f;
			this.to = t;
			this.minI = minMax;
			this.invMatrix = invMatrix;
		}

		/**
		 * Evaluates the inverse matrix at (minOfX+i, minOfY+j, minOfZ+k) by adding one matrix
		 * column per step instead of multiplying per voxel.
		 */
		public void run() {
			
			double t11x;
	    	double t12y;
	    	double t13z;
	    	
	    	double t21x;
	    	double t22y;
	    	double t23z;
	    	
	    	double t31x;
	    	double t32y;
	    	double t33z;
	    	
	    	int index = 0;
			
	    	int k = 0;
	    	
	    	int SourceSliceArea = x*y;
	    	
	    	int srcX;
	    	int srcY;
	    	int srcZ;
	    	
	    	double initT12y = minOfY*invMatrix[0][1];
	    	double initT22y = minOfY*invMatrix[1][1];
	    	double initT32y = minOfY*invMatrix[2][1];
	    	
	    	double initT11x = minOfX*invMatrix[0][0];
	    	double initT21x = minOfX*invMatrix[1][0];
	    	double initT31x = minOfX*invMatrix[2][0];
	    	
	    	// The z terms start at slice from, so a worker can begin partway through the volume.
	    	t13z = invMatrix[0][3] + (minOfZ + from)*invMatrix[0][2];
	    	t23z = invMatrix[1][3] + (minOfZ + from)*invMatrix[1][2];
	    	t33z = invMatrix[2][3] + (minOfZ + from)*invMatrix[2][2];
	    	
	    	byte value;
			
	    	// Sentinels: a worker that finds no nonzero voxel, or gets an empty range, keeps
	    	// values that cannot win the later min and max merges.
	    	minM[minI][0][2] = minM[minI][0][1] = minM[minI][0][0] = Integer.MAX_VALUE;
	    	minM[minI][1][2] = minM[minI][1][1] = minM[minI][1][0] = Integer.MIN_VALUE;
	        
	    	// Slices are contiguous in the buffer, so this worker's writes begin at from*obsX*obsY
	    	// and never overlap another worker's.
	    	index = from*obsX*obsY;
	    	for (k = from; k < to; k++){
	    		t12y = initT12y;
	    		t22y = initT22y;
	    		t32y = initT32y;
	    		for (int j = 0; j < obsY; j++){
	    			t11x = initT11x;
	    			t21x = initT21x;
	    			t31x = initT31x;
	    			for (int i = 0; i < obsX; i++){
	    				
	    				// Nearest-neighbour sampling: 3.5 rounds to 4 and -0.4 rounds to 0, which
	    				// still passes the bounds test.
	    				srcX = (int) Math.round(t11x + t12y + t13z) ;
	    				srcY = (int) Math.round(t21x + t22y + t23z);
	    				srcZ = (int) Math.round(t31x + t32y + t33z);
	  
	    				t11x += invMatrix[0][0];
	    				t21x += invMatrix[1][0];
	    				t31x += invMatrix[2][0];
	    				
	    				// Points outside the source leave the buffer byte at its zero default; the
	    				// index advances either way.
	    				if(srcZ < z && srcY < y && srcX < x && srcZ >= 0 && srcY >= 0 && srcX >= 0){
	    					value = Main.imageData[(srcZ*SourceSliceArea + srcY*x + srcX)];
	    					ObservedImageDataPuffer[index] = value;
	    					
	    					if(value != 0){
	    						 
	    						if(i > minM[minI][1][0])
	    							minM[minI][1][0] = i;
	    						if(j > minM[minI][1][1])
	    							minM[minI][1][1] = j;
	    						if(k > minM[minI][1][2])
	    							minM[minI][1][2] = k;
	    						
	    						
	    						if(i < minM[minI][0][0])
	    							minM[minI][0][0] = i;
	    						if(j < minM[minI][0][1])
	    							minM[minI][0][1] = j;
	    						if(k < minM[minI][0][2])
	    							minM[minI][0][2] = k;
	    					}
	    					index++;
	    				}
	    				else
	    					index++;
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
		
	public void GenerateObservedImage(){
		
		Main.frame.SetMainTitle(" - Generating observed image...");
			
		long start = System.currentTimeMillis();
		
		getDimensionsOfGenImage();
		
		GenImage();
		
		// Thread count follows the slice count: 8 below 30 slices, 32 below 60, else 64, and 1
		// when Main.isMultiCore is false.
		int nrOfProcessors = 64;
		
		if(obsZ < 30)
			nrOfProcessors = 8;
		else if(obsZ < 60)
			nrOfProcessors = 32;
		
		if(!Main.isMultiCore)
			nrOfProcessors = 1;
		
		// Integer division, with the last worker taking the remainder: obsZ 100 and 64 threads
		// give fragment 1, so workers 0 to 62 take one slice each and worker 63 takes slices 63 to
		// 99. Below the thread count fragment is 0 and the last worker does every slice.
		int fragment = obsZ/nrOfProcessors;
		
		Transform[] trans = new Transform[nrOfProcessors];
		Thread[] thread = new Thread[nrOfProcessors];
		
		minM = new int[nrOfProcessors][2][3];
		
		int s = 0;
		int f = fragment;
		
		for(int i = 0; i < nrOfProcessors - 1; i++){	
			trans[i] = new Transform(s, f, i, invMatrix);
			s = f;
			f += fragment;
		}
		trans[nrOfProcessors - 1] = new Transform(s, obsZ, (nrOfProcessors - 1), invMatrix);
		
		for(int i = 0; i < nrOfProcessors; i++){
			thread[i] = new Thread(trans[i]);
			thread[i].start();
		}
		
		// Every worker must finish before minM is merged and the buffer is cropped.
		for(int i = 0; i < nrOfProcessors; i++){
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		maxOfXr = getMaxX(minM, nrOfProcessors);
		maxOfYr = getMaxY(minM, nrOfProcessors);
		maxOfZr = getMaxZ(minM, nrOfProcessors);
		
		minOfXr = getMinX(minM, nrOfProcessors);
		minOfYr = getMinY(minM, nrOfProcessors);
		minOfZr = getMinZ(minM, nrOfProcessors);
		
		Resize();
		
		long end = System.currentTimeMillis();
		 
		Main.isGen = true;
		
		Main.frame.SetMainTitle(" - Generating observed image... finished! (" + ((end - start)/1000.0 ) + " sec)");
		
		Main.observedGenReadTime = ((float)(end - start) / 1000.0F);
		
		Main.Observedframe = new ObservedImageFrame(obsXr, obsYr, obsZr, 8, obsXr*obsYr*obsZr);

	}
	
	/**
	 * Smallest x minimum over the first n worker rows; stays Integer.MAX_VALUE when every worker
	 * kept its sentinel.
	 */
	public int getMinX(int[][][] a, int n){
		
		int min = Integer.MAX_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][0][0] < min)
				min = a[i][0][0];
		
		return min;
	}
	
	/**
	 * Largest x maximum from the [1] rows; stays Integer.MIN_VALUE when no worker found a nonzero
	 * voxel.
	 */
	public int getMaxX(int[][][] a, int n){
		int max = Integer.MIN_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][1][0] > max)
				max = a[i][1][0];
		
		return max;
	}
	
	public int getMinY(int[][][] a, int n){
		
		int min = Integer.MAX_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][0][1] < min)
				min = a[i][0][1];
		
		return min;
	}
	
	public int getMaxY(int[][][] a, int n){
		int max = Integer.MIN_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][1][1] > max)
				max = a[i][1][1];
		
		return max;
	}
	
	public int getMinZ(int[][][] a, int n){
		
		int min = Integer.MAX_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][0][2] < min)
				min = a[i][0][2];
		
		return min;
	}
	
	public int getMaxZ(int[][][] a, int n){
		int max = Integer.MIN_VALUE;
		
		for(int i = 0; i < n; i++)
			if(a[i][1][2] > max)
				max = a[i][1][2];
		
		return max;
	}
	
	
	
	/**
	 * Maps the eight corners of the source index box through the forward matrix and keeps the
	 * per-axis extremes; for an affine map the corners bound the whole transformed box.
	 */
	private void getDimensionsOfGenImage(){
		
		maxOfX = maxOfY = maxOfZ = -Double.MAX_VALUE;
		minOfX = minOfY = minOfZ = Double.MAX_VALUE;
		
		double[] point1 = {0,0,0,1};
		double[] point2 = {0,0,z-1,1};
		double[] point3 = {x-1,0,z-1,1};
		double[] point4 = {x-1,0,0,1};

		double[] point5 = {0,y-1,0,1};
		double[] point6 = {0,y-1,z-1,1};
		double[] point7 = {x-1,y-1,z-1,1};
		double[] point8 = {x-1,y-1,0,1};
		
		Matrix points[] = new Matrix[8];
		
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
		
		for(int i = 0; i < 8; i++){
			if(points[i].get(0,0) > maxOfX)
				maxOfX = points[i].get(0,0);
			if(points[i].get(1,0) > maxOfY)
				maxOfY = points[i].get(1,0);
			if(points[i].get(2,0) > maxOfZ)
				maxOfZ = points[i].get(2,0);
			
			if(points[i].get(0,0) < minOfX)
				minOfX = points[i].get(0,0);
			if(points[i].get(1,0) < minOfY)
				minOfY = points[i].get(1,0);
			if(points[i].get(2,0) < minOfZ)
				minOfZ = points[i].get(2,0);
			

		}
	}
	
	public void GenImage(){
		
		// The cast truncates: minOfX 2.4 and maxOfX 10.9 give (int)8.5 + 1 = 9 columns.
		obsX = (int) Math.abs(maxOfX - minOfX) + 1;
		obsY = (int) Math.abs(maxOfY - minOfY) + 1;
		obsZ = (int) Math.abs(maxOfZ - minOfZ) + 1;
		
		ObservedImageDataPuffer = new byte[obsX*obsY*obsZ];
		
		// Rounded only after the sizes are taken, so the grid starts on a whole voxel: 2.4 becomes
		// 2.
		minOfX = Math.round(minOfX);
		minOfY = Math.round(minOfY);
		minOfZ = Math.round(minOfZ);
		
	}
	
	public void Resize(){
		
		// With no nonzero voxel the bounds keep their sentinels, and there is no box to crop to.
		if(maxOfXr < minOfXr)
			throw new IllegalStateException("the transformed image holds no object voxel");
		
    	// the dimensions of the resized matrix
		obsXr = maxOfXr - minOfXr + 1;
	    obsYr = maxOfYr - minOfYr + 1;
	    obsZr = maxOfZr - minOfZr + 1;
	    
	    // the resized matrix
	    Main.ObservedImageData = new byte[obsXr*obsYr*obsZr];
	    
	    // the area of one slice
	    int observedSliceArea = obsX*obsY;
	    
	    // index counter
	    int index = 0;
	    
	    // Copies the box row by row from the uncropped buffer, whose slice stride is obsX*obsY and
	    // row stride obsX.
	    for(int k = 0; k < obsZr; k++){
	    	int slice2 = (k + minOfZr)*observedSliceArea;

	    	for(int j = 0; j < obsYr; j++){
	    		int row2 = (j + minOfYr)*obsX;

    			for(int i = 0; i < obsXr; i++){

    				try{
    				// A failed read leaves this byte zero but still advances index, keeping the
    				// later voxels in place.
    				Main.ObservedImageData[index] = ObservedImageDataPuffer[slice2 + row2 + i + minOfXr];
    				index++;
    				
    				}catch (Exception e) {index++;}
    			}
    	}}
	    
	    Main.generatedObservedX = obsXr;
	    Main.generatedObservedY = obsYr;
	    Main.generatedObservedZ = obsZr;
	    
	    // Output origin in voxel units is the grid minimum plus the crop start: minOfX 2 and
	    // minOfXr 5 give 7.
	    Main.ObservedOffset[0] = (int) Math.round(minOfX + minOfXr);
	    Main.ObservedOffset[1] = (int) Math.round(minOfY + minOfYr);
	    Main.ObservedOffset[2] = (int) Math.round(minOfZ + minOfZr);
	    
	    
	}
}
