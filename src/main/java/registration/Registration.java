/*
 * Estimates a 3D affine or rigid transform between a source volume and an observed volume by
 * matching coordinate moment sums of their nonzero voxels. The constructor reads dimensions, voxel
 * sizes and offsets from Main's static state and then calls Scale_CalculateMoments. That method
 * runs two multithreaded passes over each image: the first finds bounding boxes and voxel counts,
 * and the second sums 19 moments of coordinates centered on each box and divided by one shared
 * scale. The Jacobian-weighted sums form the target vector for LM.solve runs started from a grid
 * of rotations, and the best start is refined once more and mapped back to voxel coordinates as
 * finRes. EpsilonError, when a transform is known, and GenerateResultImage read finRes afterwards,
 * so moment computation must finish first.
 */
package registration;

import Jama.Matrix;

import generate.GenerateResultImage;

import levenbergMarquard.LM;
import levenbergMarquard.LMfunc;
import levenbergMarquard.MyFunction;

import main.Main;

public class Registration 
{
	/**
	 * Counts of nonzero voxels, summed from the per-thread counts after the first pass; they feed
	 * mu, imu and the Jacobian ratio.
	 */
	public double sourceObjectPnumber = 0;
	public double observedObjectPnumber = 0;
	
	/**
	 * Bounding box of the source object in physical units, (index + offset) * voxel size, set from
	 * the per-thread boxes once the first pass has joined.
	 */
	public double minSourceX;
	public double minSourceY;
	public double minSourceZ;
	
	public double maxSourceX;
	public double maxSourceY;
	public double maxSourceZ;
	
	public double minObservedX;
	public double minObservedY;
	public double minObservedZ;
	
	public double maxObservedX;
	public double maxObservedY;
	public double maxObservedZ;
	
	/**
	 * Box centers, subtracted from every coordinate before dividing by scale so that both objects
	 * sit around the origin.
	 */
	public double midSX;
	public double midSY;
	public double midSZ;
	
	public double midOX;
	public double midOY;
	public double midOZ;
	
	/**
	 * Largest extent over all three axes of either box; one value divides both images so they
	 * share a unit. Example: source extents 10, 20, 30 and observed 12, 18, 25 give sx=12, sy=20,
	 * sz=30, so scale=30.
	 */
	public double scale;
	
	/**
	 * Per-axis maximum of source and observed extents, used only to pick scale.
	 */
	public double sx;
	public double sy;
	public double sz;
	
	/**
	 * Ratio of observed object volume to source object volume (count times voxel volume), or 1
	 * when Main.isJacobian is off. Example: 1000 source voxels of 1x1x1 and 500 observed voxels of
	 * 2x2x2 give 4000/1000 = 4, and iJacobi = 0.25.
	 */
	public double Jacobi;
	public double iJacobi;
	
	/**
	 * Source moment sums, scaled by Jacobi after aggregation; the name gives the powers, so px2py
	 * is the sum of x*x*y over object voxels. They are accumulated with +=, which is why the
	 * constructor zeroes them.
	 */
	public static double px = 0;
	public static double py = 0;
	public static double pz = 0;
	
	public static double px2 = 0;
	public static double pxpy = 0;
	public static double pxpz = 0;
	public static double py2  = 0;
	public static double pypz  = 0;
	public static double pz2 = 0;
	public static double pxpz2 = 0;
	public static double pypz2 = 0;
	public static double px2py = 0;
	public static double py2pz = 0;
	public static double px2pz = 0;
	public static double pxpy2 = 0;
	public static double pxpypz = 0;
	
	public static double py3  = 0;
	public static double px3 = 0;
	public static double pz3 = 0;
	
	/**
	 * Observed moment sums multiplied by iJacobi; they are assigned rather than accumulated, so
	 * they need no reset.
	 */
	public static double ipx = 0;
	public static double ipy = 0;
	public static double ipz = 0;
	
	public static double ipx2 = 0;
	public static double ipxpy = 0;
	public static double ipxpz = 0;
	public static double ipy2  = 0;
	public static double ipypz  = 0;
	public static double ipz2 = 0;
	public static double ipxpz2 = 0;
	public static double ipypz2 = 0;
	public static double ipx2py = 0;
	public static double ipy2pz = 0;
	public static double ipx2pz = 0;
	public static double ipxpy2 = 0;
	public static double ipxpypz = 0;
	
	public static double ipy3  = 0;
	public static double ipx3 = 0;
	public static double ipz3 = 0;
	
	/**
	 * Raw observed moment sums, accumulated with += and reset in the constructor; mu holds the
	 * observed voxel count.
	 */
	public static double qx = 0;
	public static double qy = 0;
	public static double qz = 0;
	public static double mu = 0;
	
	public static double qx2 = 0;
	public static double qxqy = 0;
	public static double qxqz = 0;
	public static double qy2  = 0;
	public static double qyqz  = 0;
	public static double qz2 = 0;
	public static double qxqz2 = 0;
	public static double qyqz2 = 0;
	public static double qx2qy = 0;
	public static double qy2qz = 0;
	public static double qx2qz = 0;
	public static double qxqy2 = 0;
	public static double qxqyqz = 0;
	
	public static double qy3  = 0;
	public static double qx3 = 0;
	public static double qz3 = 0;
	
	/**
	 * Copies of the raw source sums taken before the Jacobi scaling; imu holds the source voxel
	 * count.
	 */
	public static double iqx = 0;
	public static double iqy = 0;
	public static double iqz = 0;
	public static double imu = 0;
	
	public static double iqx2 = 0;
	public static double iqxqy = 0;
	public static double iqxqz = 0;
	public static double iqy2  = 0;
	public static double iqyqz  = 0;
	public static double iqz2 = 0;
	public static double iqxqz2 = 0;
	public static double iqyqz2 = 0;
	public static double iqx2qy = 0;
	public static double iqy2qz = 0;
	public static double iqx2qz = 0;
	public static double iqxqy2 = 0;
	public static double iqxqyqz = 0;
	
	public static double iqy3  = 0;
	public static double iqx3 = 0;
	public static double iqz3 = 0;

	
	
	/**
	 * First, second and third power sums per axis, copied out for the head of the target vector y.
	 */
	double eq1_x_r;
	double eq2_x_r;
	double eq3_x_r;
	
	double eq1_y_r;
	double eq2_y_r;
	double eq3_y_r;
	
	double eq1_z_r;
	double eq2_z_r;
	double eq3_z_r;
	
	double ieq1_x_r;
	double ieq2_x_r;
	double ieq3_x_r;
	
	double ieq1_y_r;
	double ieq2_y_r;
	double ieq3_y_r;
	
	double ieq1_z_r;
	double ieq2_z_r;
	double ieq3_z_r;
	
	/**
	 * Source volume size in voxels and its index offset, read from Main in the constructor and
	 * shared with the SourceEq workers.
	 */
	int x1;
	int y1;
	int z1;
	int offsX;
	int offsY;
	int offsZ;	
	
	/**
	 * Observed volume size and offset, shared with the ObservedEq workers.
	 */
	int x2;
	int y2;
	int z2;
	int offoX;
	int offoY;
	int offoZ;	
	
	/**
	 * Voxel edge lengths that turn indices into physical coordinates.
	 */
	double vsX;
	double vsY;
	double vsZ;
	
	double voX;
	double voY;
	double voZ;	
	
	
	/**
	 * iterCount sums the iterations of all prescan runs, and ori counts the starting orientations
	 * actually tried.
	 */
	int iterCount=0;
	int mainIterCount;
	int ori=0;
	int totalIter;
	
	/**
	 * Cosines and sines of the three rigid angles of the best parameters.
	 */
	double cx1;
	double cx2;
	double cx3;
	double sx1;
	double sx2;
	double sx3;
	
	/**
	 * Final 4x4 matrix from source voxel coordinates (offset included) to observed voxel
	 * coordinates, the inverse of the chain built at the end of Scale_CalculateMoments.
	 */
	Matrix finRes;
	
	/**
	 * Lowest prescan error seen, replaced at the end by the error of the final run.
	 */
	double fvalmin=Double.MAX_VALUE;
	
	/**
	 * Homogeneous 4x4 matrix built from the best parameters; it maps normalized observed
	 * coordinates to normalized source coordinates.
	 */
	double res[][] = new double [4][4];

	
	
	/**
	 * Per-thread voxel counts, one slot per worker; each worker writes only its own index minI,
	 * and the caller reads them after join.
	 */
	int[] sourceNumber;
	int[] observedNumber;
	/**
	 * Per-thread partial moment sums of width 19, in the order set by u in the workers; the
	 * aggregation loop reads the same indices.
	 */
	double[][] sourceMoments;
	/**
	 * Per-thread boxes: [t][0] holds the x, y, z minimums and [t][1] the maximums.
	 */
	double[][] minMS[];

	double[][] observedMoments;
	double[][] minMO[];

	/**
	 * Worker over the z slices [min, max) of Main.imageData. Mode 0 counts object voxels and
	 * tracks a bounding box, and any other mode adds the 19 normalized moments into its own row of
	 * sourceMoments.
	 */
	public class SourceEq implements Runnable
	{
		/**
		 * Mode, slice range and the slot index that selects this worker's row in the shared
		 * arrays.
		 */
		int min, max, mode,minI;

		public  SourceEq(int m,int mi, int ma,int iMin)
		{
			mode=m;
			min=mi;
			max=ma;
			minI=iMin;
		}
		@Override
		public void run() 
		{
			if (mode==0)
			{
				// Data is stored x fastest, then y, then z, so a slice range starts at min*y1*x1;
				// for example x1=100, y1=50, min=3 gives Pos 15000.
				int Pos=min*y1*x1;
				
			 	for (int k=min; k<max; k++)
		        {
	            	for (int j=0;j<y1;j++)
	            	{
		                        for (int i=0;i<x1;i++)
		                        {
		                        	// Any nonzero voxel counts as part of the object.
		                        	if (Main.imageData[Pos]!=0)
		                        	{
		                        		sourceNumber[minI]++;
		                        		
		                        		double puffi;
		                        		double puffj;
		                        		double puffk;
		                        		
		                        		// Physical coordinate of the voxel, including the volume
		                        		// offset.
		                        		puffi=(i+offsX)*vsX;
		                        		puffj=(j+offsY)*vsY;
		                        		puffk=(k+offsZ)*vsZ;
		                        		
		                        		// Slots start at +-Double.MAX_VALUE, so the first object
		                        		// voxel replaces both extremes.
		                        		if (puffi<minMS[minI][0][0]) {minMS[minI][0][0]=puffi;}
		                        		if (puffj<minMS[minI][0][1]) {minMS[minI][0][1]=puffj;}
		                        		if (puffk<minMS[minI][0][2]) {minMS[minI][0][2]=puffk;}
		                        		
		                        		if (puffi>minMS[minI][1][0]) {minMS[minI][1][0]=puffi;}
		                        		if (puffj>minMS[minI][1][1]) {minMS[minI][1][1]=puffj;}
		                        		if (puffk>minMS[minI][1][2]) {minMS[minI][1][2]=puffk;}
		                        		
		                        	}
		                          // Pos advances for every voxel, zero or not, so it stays aligned
		                          // with i, j, k.
		                          Pos++;
		                        }
		                }
		        }
			}
			else
			{
				int Pos=min*y1*x1;
				
			 	 for (int k=min; k<max; k++)
		         {
		        	for (int j=0;j<y1;j++)
		        	{
		                for (int i=0;i<x1;i++)
		                {
		                	if (Main.imageData[Pos]!=0)
		                	{
		                		double pufferX;
		                		double pufferY;
		                		double pufferZ;
		                		
		                		double pufferX2;
		                		double pufferY2;
		                		double pufferZ2;
		                		
		                		// Centered and scaled coordinate. Example: i=20, offset 0, voxel
		                		// size 0.5 gives 10; with midSX=5 and scale=10 the result is 0.5.
		                		pufferX=((i+offsX)*vsX-midSX)/scale;
		                		pufferY=((j+offsY)*vsY-midSY)/scale;
		                		pufferZ=((k+offsZ)*vsZ-midSZ)/scale;
		                		
		                	    pufferX2=pufferX*pufferX;
		                        pufferY2=pufferY*pufferY;
		                        pufferZ2=pufferZ*pufferZ;

		                		// Order: x, x2, x3, x2y, x2z, y, y2, y3, xy2, y2z, xy, z, z2, z3,
		                		// xz, yz, xz2, yz2, xyz; 19 entries, matching the array width.
		                		int u;
		                		u=0;
		                		sourceMoments[minI][u]+= pufferX;u++;
			                    sourceMoments[minI][u]+= pufferX2;u++;
				                sourceMoments[minI][u]+= pufferX2*pufferX;u++;
					            sourceMoments[minI][u]+= pufferX2*pufferY;u++;
						        sourceMoments[minI][u]+= pufferX2*pufferZ;u++;
					
						        sourceMoments[minI][u]+= pufferY;u++;
		        				sourceMoments[minI][u]+= pufferY2;u++;
				                sourceMoments[minI][u]+= pufferY2*pufferY;u++;
					            sourceMoments[minI][u]+= pufferX*pufferY2;u++;
						        sourceMoments[minI][u]+= pufferY2*pufferZ;u++;
					
						        sourceMoments[minI][u]+= pufferX*pufferY;u++;
		        				sourceMoments[minI][u]+= pufferZ;u++;
				               	sourceMoments[minI][u]+= pufferZ2;u++;
				               	sourceMoments[minI][u]+= pufferZ2*pufferZ;u++;
					           	sourceMoments[minI][u]+= pufferX*pufferZ;u++;
						        sourceMoments[minI][u]+= pufferY*pufferZ;u++;
						        sourceMoments[minI][u]+= pufferX*pufferZ2;u++;
							    sourceMoments[minI][u]+= pufferY*pufferZ2;u++;
							    sourceMoments[minI][u]+= pufferX*pufferY*pufferZ;u++;

	        				}   
		                Pos++;
		                }
		        	}
		        }
			}
		}    
	} 
	/**
	 * Mirror of SourceEq for Main.ObservedImageData, using the observed size, offset, voxel size
	 * and box center, and writing observedNumber, minMO and observedMoments.
	 */
	public class ObservedEq implements Runnable
	{
		int min, max, mode,minI;

		public  ObservedEq(int m,int mi, int ma,int iMin)
		{
			mode=m;
			min=mi;
			max=ma;
			minI=iMin;
		}
		@Override
		public void run() 
		{
			if (mode==0)
			{
				// Same slice layout as the source: start index is min*y2*x2.
				int Pos=min*y2*x2;
				
			 	for (int k=min; k<max; k++)
		        {
	            	for (int j=0;j<y2;j++)
	            	{
		                        for (int i=0;i<x2;i++)
		                        {
		                        	if (Main.ObservedImageData[Pos]!=0)
		                        	{
		                        		observedNumber[minI]++;
		                        		
		                        		double puffi;
		                        		double puffj;
		                        		double puffk;
		                        		
		                        		puffi=(i+offoX)*voX;
		                        		puffj=(j+offoY)*voY;
		                        		puffk=(k+offoZ)*voZ;
		                        		
		                        		if (puffi<minMO[minI][0][0]) {minMO[minI][0][0]=puffi;}
		                        		if (puffj<minMO[minI][0][1]) {minMO[minI][0][1]=puffj;}
		                        		if (puffk<minMO[minI][0][2]) {minMO[minI][0][2]=puffk;}
		                        		
		                        		if (puffi>minMO[minI][1][0]) {minMO[minI][1][0]=puffi;}
		                        		if (puffj>minMO[minI][1][1]) {minMO[minI][1][1]=puffj;}
		                        		if (puffk>minMO[minI][1][2]) {minMO[minI][1][2]=puffk;}
		                        		
		                        	}
		                          Pos++;
		                        }
		                }
		        }
			}
			else
			{
				int Pos=min*y2*x2;
				
			 	 for (int k=min; k<max; k++)
		         {
		        	for (int j=0;j<y2;j++)
		        	{
		                for (int i=0;i<x2;i++)
		                {
		                	if (Main.ObservedImageData[Pos]!=0)
		                	{
		                		double pufferX;
		                		double pufferY;
		                		double pufferZ;
		                		
		                		double pufferX2;
		                		double pufferY2;
		                		double pufferZ2;
		                		
		                		
		                		// Centered on the observed box but divided by the same scale as
		                		// the source.
		                		pufferX=((i+offoX)*voX-midOX)/scale;
		                		pufferY=((j+offoY)*voY-midOY)/scale;
		                		pufferZ=((k+offoZ)*voZ-midOZ)/scale;

		                		pufferX2=pufferX*pufferX;
		                        pufferY2=pufferY*pufferY;
		                        pufferZ2=pufferZ*pufferZ;

		                		int u;
		                		u=0;
		                		observedMoments[minI][u]+= pufferX;u++;
			                    observedMoments[minI][u]+= pufferX2;u++;
				                observedMoments[minI][u]+= pufferX2*pufferX;u++;
					            observedMoments[minI][u]+= pufferX2*pufferY;u++;
						        observedMoments[minI][u]+= pufferX2*pufferZ;u++;
					
						        observedMoments[minI][u]+= pufferY;u++;
		        				observedMoments[minI][u]+= pufferY2;u++;
				                observedMoments[minI][u]+= pufferY2*pufferY;u++;
					            observedMoments[minI][u]+= pufferX*pufferY2;u++;
						        observedMoments[minI][u]+= pufferY2*pufferZ;u++;
					
						        observedMoments[minI][u]+= pufferX*pufferY;u++;
		        				observedMoments[minI][u]+= pufferZ;u++;
				               	observedMoments[minI][u]+= pufferZ2;u++;
				               	observedMoments[minI][u]+= pufferZ2*pufferZ;u++;
					           	observedMoments[minI][u]+= pufferX*pufferZ;u++;
						        observedMoments[minI][u]+= pufferY*pufferZ;u++;
						        observedMoments[minI][u]+= pufferX*pufferZ2;u++;
							    observedMoments[minI][u]+= pufferY*pufferZ2;u++;
							    observedMoments[minI][u]+= pufferX*pufferY*pufferZ;u++;

	        				}   
		                Pos++;
		                }
		        	}
		        }
			}
		}    
	} 
	/**
	 * Runs a whole registration: it resets static sums, reads inputs, computes the transform, then
	 * reports errors and builds the result image.
	 */
	public Registration()
	{
		sourceObjectPnumber=0;
		observedObjectPnumber=0;
		
		// the moment sums are static, so they are cleared for every registration
		px=0; py=0; pz=0;
		px2=0; pxpy=0; pxpz=0; py2=0; pypz=0; pz2=0; pxpz2=0; pypz2=0;
		px2py=0; py2pz=0; px2pz=0; pxpy2=0; pxpypz=0;
		py3=0; px3=0; pz3=0;
		
		qx=0; qy=0; qz=0; mu=0;
		qx2=0; qxqy=0; qxqz=0; qy2=0; qyqz=0; qz2=0; qxqz2=0; qyqz2=0;
		qx2qy=0; qy2qz=0; qx2qz=0; qxqy2=0; qxqyqz=0;
		qy3=0; qx3=0; qz3=0;
		
		// The observed size comes from Main.generatedObservedX/Y/Z, the same values later passed
		// to GenerateResultImage.
		x1 = Main.sourceImage.dimX;
		y1 = Main.sourceImage.dimY;
		z1 = Main.sourceImage.dimZ;
		vsX=Main.sVx;
		vsY=Main.sVy;
		vsZ=Main.sVz;
		offsX=Main.SourceOffset[0];
		offsY=Main.SourceOffset[1];
		offsZ=Main.SourceOffset[2];
		
		x2 = Main.generatedObservedX;
		y2 = Main.generatedObservedY;
		z2 = Main.generatedObservedZ;
		
		offoX=Main.ObservedOffset[0];
		offoY=Main.ObservedOffset[1];
		offoZ=Main.ObservedOffset[2];
		
		voX=Main.oVx;
		voY=Main.oVy;
		voZ=Main.oVz;		

		// Placeholders only; Scale_CalculateMoments overwrites every box value from the per-thread
		// results.
		minObservedZ=Double.MAX_VALUE;
		minObservedY=Double.MAX_VALUE; 	
		minObservedX=Double.MAX_VALUE;
		
		minSourceZ=Double.MAX_VALUE;
		minSourceY=Double.MAX_VALUE; 	
		minSourceX=Double.MAX_VALUE;
		
		maxObservedZ=Double.MIN_VALUE;
		maxObservedY=Double.MIN_VALUE; 	
		maxObservedX=Double.MIN_VALUE;
		
		maxSourceZ=Double.MIN_VALUE;
		maxSourceY=Double.MIN_VALUE; 	
		maxSourceX=Double.MIN_VALUE;

		/////ui////////////////////
		if (!Main.isConsole)
		{
			// Blank the result labels and matrix fields before work starts.
			Main.lblConsumedCpuTime.setText("Consumed CPU time:");
			Main.lblAlgebraicError.setText("Algebraic error:");
			Main.lblGeometricError.setText("Delta error:");
			Main.lblNumberOfIterations.setText("Number of iterations:");
			Main.textField_R11.setText("?");	Main.textField_R12.setText("?");Main.textField_R13.setText("?");Main.textField_R14.setText("?");                
			Main.textField_R21.setText("?");	Main.textField_R22.setText("?");Main.textField_R23.setText("?");Main.textField_R24.setText("?");
			Main.textField_R31.setText("?");	Main.textField_R32.setText("?");Main.textField_R33.setText("?");Main.textField_R34.setText("?");
			Main.frame.SetMainTitle(" - Performing registration...");	
		}
		////end ui//////////////////

		long start = System.currentTimeMillis();
		// Must run before EpsilonError and GenerateResultImage, which both read finRes set here.
		Scale_CalculateMoments();
		long end = System.currentTimeMillis();
		
		/////ui////////////////////
		if (!Main.isConsole)
		{
			Main.frame.SetMainTitle(" - Performing registration... finished! ("+(end-start)/1000.0+" sec)");	
			Main.lblConsumedCpuTime.setText("Consumed CPU time: "+(end-start)/1000.0+" sec");	
		}
		// Total time covers both moment passes and all optimizer runs.
		Main.totalTime =(end-start)/1000.0 ;
		////end ui//////////////////
		
		//epsilon error
		if (Main.isTransformationKnown)
		{
			// Only timed and run when a reference transform exists.
			long start2 = System.currentTimeMillis();
			EpsilonError();
			long end2 = System.currentTimeMillis();
			Main.epsilonErrorTime = (float)(end2-start2)/1000;	
		}
		//epsilon error end
		else
		{
			if (!Main.isConsole)
			{
				Main.lblEpsilonError.setText("Epsilon error: "+"The original transformation matrix is unknown");
			}
			else
			{
				// -1 marks in console mode that no epsilon error was computed.
				Main.eps=-1;
			}
		}

		
		// Builds the result image at the observed volume size using finRes.
		GenerateResultImage g=new GenerateResultImage(Main.generatedObservedX,Main.generatedObservedY,Main.generatedObservedZ,finRes);
		g.GenerateImage();
		
		if (!Main.isConsole)
		{
			Main.lblSourceImageRead.setText("Source image read time: "+Main.sourceReadTime + " sec");
			Main.lblObservedImageRead.setText("Observed image read/generation time: "+Main.observedGenReadTime+ " sec");
			Main.lblResultImageGeneration.setText("Result image generation time: "+Main.resultGenTime+ " sec");	
			Main.lblLmaOptimizerTime.setText("Levenberg – Marquardt optimzer time: "+Main.optimizerTime + " sec");
			Main.lblTotalRegistrationTime.setText("Total registration time: "+(end-start)/1000.0+" sec");	
			Main.lblConstructionTimeOf.setText("Construction time of the equations: "+	Main.equationsTime + " sec");
			Main.lblEpsilonErrorCalculation.setText("Epsilon error calculation time: "+	Main.epsilonErrorTime + " sec");
		}
	}
	/**
	 * Smallest x minimum over the first len slots; a slot whose worker saw no object voxel still
	 * holds Double.MAX_VALUE and so never wins. Returns Double.MAX_VALUE when len is 0.
	 */
	public double getMinX(double array[][][],int len)
	{
		double min=Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][0][0]<min) {min=array[i][0][0];}
		}
		
		return min;
	}
	/**
	 * Largest x maximum over the slots, starting from -Double.MAX_VALUE so that empty slots are
	 * ignored.
	 */
	public double getMaxX(double array[][][],int len)
	{
		double min=-Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][1][0]>min) {min=array[i][1][0];}
		}
		
		return min;
	}
	/**
	 * Same scan as getMinX for the y column.
	 */
	public double getMinY(double array[][][],int len)
	{
		double min=Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][0][1]<min) {min=array[i][0][1];}
		}
		
		return min;
	}
	/**
	 * Same scan as getMaxX for the y column.
	 */
	public double getMaxY(double array[][][],int len)
	{
		double min=-Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][1][1]>min) {min=array[i][1][1];}
		}
		
		return min;
	}
	/**
	 * Same scan as getMinX for the z column.
	 */
	public double getMinZ(double array[][][],int len)
	{
		double min=Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][0][2]<min) {min=array[i][0][2];}
		}
		
		return min;
	}
	/**
	 * Same scan as getMaxX for the z column.
	 */
	public double getMaxZ(double array[][][],int len)
	{
		double min=-Double.MAX_VALUE;
		
		for (int i=0;i<len;i++)
		{
			if (array[i][1][2]>min) {min=array[i][1][2];}
		}
		
		return min;
	}
	
	/**
	 * Mean distance result, also copied to Main.eps.
	 */
	double epsilon;
	/**
	 * This computes the mean distance between where the known transformation and the estimate send
	 * each object voxel of the source. Both are linear, so their difference applied to a point
	 * equals the difference of the two mapped points.
	 */
	public void EpsilonError()
	{
		double vx;
		double vy;
		double vz;
		
		int x1,y1,z1;
		int offsX,offsY,offsZ;
		
		vx = Main.sVx;
		vy = Main.sVy;
		vz = Main.sVz;
		
		x1 = Main.sourceImage.dimX;
		y1 = Main.sourceImage.dimY;
		z1 = Main.sourceImage.dimZ;
		
		offsX=Main.SourceOffset[0];
		offsY=Main.SourceOffset[1];
		offsZ=Main.SourceOffset[2];
		
		int Pos;
		
    	// Scales source voxel indices to physical units.
    	Matrix SizeTransform=Matrix.identity(4, 4);
	    SizeTransform.set(0, 0, vx);
	    SizeTransform.set(1, 1, vy);
	    SizeTransform.set(2, 2, vz);
	    
	    // Scales observed voxel indices to physical units.
	    Matrix ObservedSizeTransform=Matrix.identity(4, 4);
	    ObservedSizeTransform.set(0, 0, Main.oVx);
	    ObservedSizeTransform.set(1, 1, Main.oVy);
	    ObservedSizeTransform.set(2, 2, Main.oVz);
	    
	    // The known transformation maps physical coordinates, and finRes maps source voxels to
	    // observed voxels. Taking both from source voxels to observed physical units lets the loop
	    // use voxel indices plus offset, and gives the error in the units of the voxel size.
	    Matrix diff=Main.TransformationFromProperties.times(SizeTransform).minus(ObservedSizeTransform.times(finRes));
	    
	    double[][] Difference=diff.getArray();
	        
	    double count=0;
	    // Row terms are carried incrementally instead of multiplied per voxel: each step in i adds
	    // Difference[r][0]. Example: offsX=2 and Difference[0][0]=0.1 start at 0.2, and at i=3 the
	    // term is 0.5 = (3+2)*0.1.
	    double initT11x=offsX*Difference[0][0];
	    double initT21x=offsX*Difference[1][0];
	    double initT31x=offsX*Difference[2][0];
	    
	    double initT12y=offsY*Difference[0][1];
	    double initT22y=offsY*Difference[1][1];
	    double initT32y=offsY*Difference[2][1];
	    
	    // The z terms also carry the translation column, since the homogeneous coordinate is 1.
	    double t13z=Difference[0][3]+offsZ*Difference[0][2];
	    double t23z=Difference[1][3]+offsZ*Difference[1][2];
	    double t33z=Difference[2][3]+offsZ*Difference[2][2];
	    double t12y;
	    double t22y;
	    double t32y;
	    double t11x;
	    double t21x;
	    double t31x;
	    
	    epsilon=0;
	    double srcX,srcY,srcZ,puffer1;
	    Pos=0;
		for (int k=0; k<z1; k++)
		{
			// Reset at each slice so the y terms restart at offsY.
			t12y=initT12y;
			t22y=initT22y;
			t32y=initT32y;
			for (int j=0;j<y1;j++)
			{
		    	// Reset at each row so the x terms restart at offsX.
		    	t11x=initT11x;
		    	t21x=initT21x;
		    	t31x=initT31x;
				for (int i=0;i<x1;i++)
				{
					if (Main.imageData[Pos]!=0)
					{
						count++;
						srcX=t11x+t12y+t13z;
						srcY=t21x+t22y+t23z;
						srcZ=t31x+t32y+t33z;
						
						// Euclidean length of the difference vector at this voxel.
						puffer1=srcX*srcX+srcY*srcY+srcZ*srcZ;
						puffer1=Math.sqrt(puffer1);
						
						epsilon+=puffer1;
					}
					t11x+=Difference[0][0];
					t21x+=Difference[1][0];
					t31x+=Difference[2][0];					
		            Pos++;
				}
				t12y+=Difference[0][1];
				t22y+=Difference[1][1];
				t32y+=Difference[2][1];	
		    }
		    t13z+=Difference[0][2];
		    t23z+=Difference[1][2];
		    t33z+=Difference[2][2];	
		}
		// Average over object voxels only.
		epsilon/=count;
		
		Main.eps=epsilon;
		
		if (!Main.isConsole)
		{
			// Shown rounded to six decimals.
			Main.lblEpsilonError.setText("Epsilon error: "+Math.round(epsilon*1000000)/1000000.0);
		}
	}

	/**
	 * Computes moments, runs the optimizer from a grid of start orientations, refines the best
	 * start and produces finRes. Thread counts depend on slice count: 8 up to 40 slices, 16 up to
	 * 60, 32 otherwise, or 1 without multicore.
	 */
	public void Scale_CalculateMoments()
	{
		long start3,end3;
		
		//step by step source
		start3 = System.currentTimeMillis();
		//multithread
		int nrOfProcessors =32;
		if (z1<=40)
		{
			nrOfProcessors =8;
		}
		else
        if (z1<=60)
		{
			nrOfProcessors =16;
		}
		if (!Main.isMultiCore)
		{
		  nrOfProcessors =1;	
		}
		
		// The first n-1 workers get fragment slices each and the last takes the rest. Example:
		// z1=100 with 32 threads gives fragment 3, so 31 workers cover 0 to 93 and the last covers
		// 93 to 100. If z1 < n, fragment is 0 and only the last worker gets slices.
		int fragment=z1/nrOfProcessors;
		SourceEq[] trans;

		Thread[] thread;
		
		trans =new SourceEq[nrOfProcessors];
		thread=new Thread[nrOfProcessors];
		
		// Fresh per-call arrays; extremes start at +-MAX so any voxel replaces them.
		minMS =new double [nrOfProcessors][2][3];
		sourceNumber=new int[nrOfProcessors];
		
		for (int i=0;i<nrOfProcessors;i++)
		{
			minMS[i][0][0]=Double.MAX_VALUE;
			minMS[i][0][1]=Double.MAX_VALUE;
			minMS[i][0][2]=Double.MAX_VALUE;
			
			minMS[i][1][0]=-Double.MAX_VALUE;
			minMS[i][1][1]=-Double.MAX_VALUE;
			minMS[i][1][2]=-Double.MAX_VALUE;
		}
		
		int s=0;
		int f=fragment;
		
		for (int i=0;i<nrOfProcessors-1;i++)
		{
			trans[i] =new SourceEq(0,s,f,i);
			s=f;
			f+=fragment;
		}
		
		trans[nrOfProcessors-1] =new SourceEq(0,s,z1,nrOfProcessors-1);
		
		// Source and observed first passes run at the same time; both sets are joined before the
		// boxes are read.
		for (int i=0;i<nrOfProcessors;i++)
		{
			thread[i]=new Thread(trans[i]);
			thread[i].start();
		}
		
		
		// Same thread-count rule applied to the observed slice count.
		int nrOfProcessors2 =32;
		if (z2<=40)
		{
			nrOfProcessors2 =8;
		}
		else
        if (z2<=60)
		{
			nrOfProcessors2 =16;
		} 
		if (!Main.isMultiCore)
		{
			nrOfProcessors2 =1;	
		}
		
		fragment=z2/nrOfProcessors2;//step by step observed
		ObservedEq[] transO;

		Thread[] threadO;
		
		transO =new ObservedEq[nrOfProcessors2];
		threadO=new Thread[nrOfProcessors2];
		
		minMO =new double [nrOfProcessors2][2][3];
		observedNumber=new int[nrOfProcessors2];
		
		for (int i=0;i<nrOfProcessors2;i++)
		{
			minMO[i][0][0]=Double.MAX_VALUE;
			minMO[i][0][1]=Double.MAX_VALUE;
			minMO[i][0][2]=Double.MAX_VALUE;
			
			minMO[i][1][0]=-Double.MAX_VALUE;
			minMO[i][1][1]=-Double.MAX_VALUE;
			minMO[i][1][2]=-Double.MAX_VALUE;
		}
		
		s=0;
		f=fragment;
		
		for (int i=0;i<nrOfProcessors2-1;i++)
		{
			transO[i] =new ObservedEq(0,s,f,i);
			s=f;
			f+=fragment;
		}
		
		transO[nrOfProcessors2-1] =new ObservedEq(0,s,z2,nrOfProcessors2-1);
		
		for (int i=0;i<nrOfProcessors2;i++)
		{
			threadO[i]=new Thread(transO[i]);
			threadO[i].start();
		}
		
		// Joins must complete before the per-thread boxes and counts are combined.
		for (int i=0;i<nrOfProcessors;i++)
		{
			try
			{
				thread[i].join();
			} 
		    catch (InterruptedException e) 
		    {	
				e.printStackTrace();
			}
		}
		for (int i=0;i<nrOfProcessors2;i++)
		{
			try
			{
				threadO[i].join();
			} 
		    catch (InterruptedException e) 
		    {	
				e.printStackTrace();
			}
		}
		
		maxSourceX=getMaxX(minMS,nrOfProcessors);
		maxSourceY=getMaxY(minMS,nrOfProcessors);
		maxSourceZ=getMaxZ(minMS,nrOfProcessors);
		
		minSourceX=getMinX(minMS,nrOfProcessors);
		minSourceY=getMinY(minMS,nrOfProcessors);
		minSourceZ=getMinZ(minMS,nrOfProcessors);
		
		for (int i=0;i<nrOfProcessors;i++)
		{
			sourceObjectPnumber+=sourceNumber[i];
		}
		
		maxObservedX=getMaxX(minMO,nrOfProcessors2);
		maxObservedY=getMaxY(minMO,nrOfProcessors2);
		maxObservedZ=getMaxZ(minMO,nrOfProcessors2);
		
		minObservedX=getMinX(minMO,nrOfProcessors2);
		minObservedY=getMinY(minMO,nrOfProcessors2);
		minObservedZ=getMinZ(minMO,nrOfProcessors2);
		
		for (int i=0;i<nrOfProcessors2;i++)
		{
			observedObjectPnumber+=observedNumber[i];
		}
		
		// Box centers used to center the moments and to build T1 and T2.
		midSX=(maxSourceX+minSourceX)/2.0;
		midSY=(maxSourceY+minSourceY)/2.0;
		midSZ=(maxSourceZ+minSourceZ)/2.0;
				
		midOX=(maxObservedX+minObservedX)/2.0;
		midOY=(maxObservedY+minObservedY)/2.0;
		midOZ=(maxObservedZ+minObservedZ)/2.0;
		
		// The common scale is the largest extent of either box on any axis.
		sx=Math.max(maxSourceX-minSourceX,maxObservedX-minObservedX);
		sy=Math.max(maxSourceY-minSourceY,maxObservedY-minObservedY);
		sz=Math.max(maxSourceZ-minSourceZ,maxObservedZ-minObservedZ);
		
		scale=Math.max(sx, sy);
		scale=Math.max(scale,sz);
        
		// Both branches compute the same Jacobi; the UI branch also shows it rounded to six
		// decimals.
		if (!Main.isConsole)
		{
			if (Main.isJacobian)
			{
				Jacobi=observedObjectPnumber*voX*voY*voZ/(sourceObjectPnumber*vsX*vsY*vsZ);
				iJacobi=1/Jacobi;						
				Main.lblJacobian.setText("Jacobian: "+(Math.round(Jacobi*1000000.0)/1000000.0));
			}
			else
			{
				Jacobi=1;
				iJacobi=1;		
				Main.lblJacobian.setText("Jacobian: "+Jacobi);
			}
		}
		else
		{
			if (Main.isJacobian)
			{
				Jacobi=observedObjectPnumber*voX*voY*voZ/(sourceObjectPnumber*vsX*vsY*vsZ);
				iJacobi=1/Jacobi;						
			}
			else
			{
				Jacobi=1;
				iJacobi=1;		
			}		
		}
		
		
		Main.jacobi=Jacobi;
		
		// Voxel counts kept beside the raw sums.
		mu=observedObjectPnumber;
		imu=sourceObjectPnumber;
		
		// The second pass needs midS, midO and scale, so it can start only after the first pass
		// has joined.
		fragment=z1/nrOfProcessors;
		
		SourceEq[] transS;

		Thread[] threadS;
		
		transS =new SourceEq[nrOfProcessors];
		threadS=new Thread[nrOfProcessors];
		
		// New zeroed rows, so each worker's += starts from 0.
		sourceMoments =new double [nrOfProcessors][19];
		
		
		s=0;
		f=fragment;
		
		for (int i=0;i<nrOfProcessors-1;i++)
		{
			transS[i] =new SourceEq(1,s,f,i);
			s=f;
			f+=fragment;
		}
		
		transS[nrOfProcessors-1] =new SourceEq(1,s,z1,nrOfProcessors-1);
		
		for (int i=0;i<nrOfProcessors;i++)
		{
			threadS[i]=new Thread(transS[i]);
			threadS[i].start();
		}
		for (int i=0;i<nrOfProcessors;i++)
		{
			try
			{
				threadS[i].join();
			} 
		    catch (InterruptedException e) 
		    {	
				e.printStackTrace();
			}
		}
		// Indices follow the u order in SourceEq.
		for (int i=0;i<nrOfProcessors;i++)
		{
			px+=sourceMoments[i][0];   px2+=sourceMoments[i][1];  px3+=sourceMoments[i][2]; px2py+=sourceMoments[i][3];  px2pz+=sourceMoments[i][4];	
			py+=sourceMoments[i][5];   py2+=sourceMoments[i][6];  py3+=sourceMoments[i][7]; pxpy2+=sourceMoments[i][8];  py2pz+=sourceMoments[i][9];		
			pxpy+=sourceMoments[i][10];    pz+=sourceMoments[i][11]; pz2+=sourceMoments[i][12]; pz3+=sourceMoments[i][13]; pxpz+=sourceMoments[i][14];	  
			pypz+=sourceMoments[i][15];pxpz2+=sourceMoments[i][16];pypz2+=sourceMoments[i][17];pxpypz+=sourceMoments[i][18]; 			
		}
		// Raw source sums are saved before the Jacobi scaling below changes the p fields.
		iqx=px;
		iqx2=px2;
		iqx3=px3;
		iqx2qy=px2py;
		iqx2qz=px2pz;
		iqy=py;
		iqy2=py2;
		iqy3=py3;
		iqxqy2=pxpy2;
		iqy2qz=py2pz;		
		iqxqy=pxpy;
		iqz=pz;
		iqz2=pz2;
		iqz3=pz3;
		iqxqz=pxpz;	  
		iqyqz=pypz;
		iqxqz2=pxpz2;
		iqyqz2=pypz2;
		iqxqyqz=pxpypz;
 
		// Source sums weighted by the observed/source volume ratio.
		px*=Jacobi; px2*=Jacobi; px3*=Jacobi;px2py*=Jacobi;  px2pz*=Jacobi;	
		py*=Jacobi; py2*=Jacobi; py3*=Jacobi;pxpy2*=Jacobi;  py2pz*=Jacobi;			
		pxpy*=Jacobi; pz*=Jacobi;pz2*=Jacobi;pz3*=Jacobi; pxpz*=Jacobi;	  
		pypz*=Jacobi;pxpz2*=Jacobi;pypz2*=Jacobi;pxpypz*=Jacobi; 
		
		
		fragment=z2/nrOfProcessors2; //end step by step source
		
		ObservedEq[] transOO;

		Thread[] threadOO;
		
		transOO =new ObservedEq[nrOfProcessors2];
		threadOO=new Thread[nrOfProcessors2];
		
		observedMoments =new double [nrOfProcessors2][19]; 
		
		
		s=0;
		f=fragment;
		
		for (int i=0;i<nrOfProcessors2-1;i++)
		{
			transOO[i] =new ObservedEq(1,s,f,i);
			s=f;
			f+=fragment;
		}
		
		transOO[nrOfProcessors2-1] =new ObservedEq(1,s,z2,nrOfProcessors2-1);
		
		for (int i=0;i<nrOfProcessors2;i++)
		{
			threadOO[i]=new Thread(transOO[i]);
			threadOO[i].start();
		}
	
		for (int i=0;i<nrOfProcessors2;i++)
		{
			try
			{
				threadOO[i].join();
			} 
		    catch (InterruptedException e) 
		    {	
				e.printStackTrace();
			}
		}
		 
		// Indices follow the u order in ObservedEq.
		for (int i=0;i<nrOfProcessors2;i++)
		{
			qx +=observedMoments[i][0];qx2 +=observedMoments[i][1];qx3 +=observedMoments[i][2]; qx2qy +=observedMoments[i][3];  qx2qz +=observedMoments[i][4];	
			qy +=observedMoments[i][5];qy2 +=observedMoments[i][6];qy3 +=observedMoments[i][7];  qxqy2 +=observedMoments[i][8];qy2qz +=observedMoments[i][9];		
			qxqy +=observedMoments[i][10];qz +=observedMoments[i][11];qz2 +=observedMoments[i][12]; qz3 +=observedMoments[i][13]; qxqz +=observedMoments[i][14];	  
			qyqz +=observedMoments[i][15]; qxqz2 +=observedMoments[i][16];qyqz2 +=observedMoments[i][17];qxqyqz +=observedMoments[i][18];
			
		}
		
		// Observed sums weighted by the inverse ratio into the ip fields; the raw values stay in
		// q.
		ipx=(iJacobi*qx);
		ipx2=(iJacobi*qx2);
		ipx3=(iJacobi*qx3);
		ipx2py=(iJacobi*qx2qy);
		ipx2pz=(iJacobi*qx2qz);
		ipy=(iJacobi*qy);
		ipy2=(iJacobi*qy2);
		ipy3=(iJacobi*qy3);
		ipxpy2=(iJacobi*qxqy2);
		ipy2pz=(iJacobi*qy2qz);
		ipxpy=(iJacobi*qxqy);
		ipz=(iJacobi*qz);
		ipz2=(iJacobi*qz2);
		ipz3=(iJacobi*qz3);
		ipxpz=(iJacobi*qxqz);	  
		ipypz=(iJacobi*qyqz);
		ipxpz2=(iJacobi*qxqz2);
		ipypz2=(iJacobi*qyqz2);
		ipxpypz=(iJacobi*qxqyqz);
		
		// Aliases of the power sums, placed at the front of y.
		eq1_x_r=px;
		eq2_x_r=px2;
		eq3_x_r=px3;
		
		eq1_y_r=py;
		eq2_y_r=py2;
		eq3_y_r=py3;
		
		eq1_z_r=pz;
		eq2_z_r=pz2;
		eq3_z_r=pz3;
		
		ieq1_x_r=ipx;
		ieq2_x_r=ipx2;
		ieq3_x_r=ipx3;	
		
		ieq1_y_r=ipy;
		ieq2_y_r=ipy2;
		ieq3_y_r=ipy3;	
		
		ieq1_z_r=ipz;
		ieq2_z_r=ipz2;
		ieq3_z_r=ipz3;	
		
		end3 = System.currentTimeMillis();
		
		// Time spent on both moment passes.
		Main.equationsTime = (float)(end3-start3)/1000;
		//////////////calculating moments end///////////////////////////////
		
		start3 = System.currentTimeMillis();
		int i,j,k;
		
		
		Matrix rotX_mtx=Matrix.identity(4, 4);
		Matrix rotY_mtx=Matrix.identity(4, 4);
		Matrix rotZ_mtx=Matrix.identity(4, 4);
		Matrix rot_mtx=Matrix.identity(4, 4);

		// The same function object is passed to every LM.solve call.
		LMfunc                      func = new MyFunction();
		// Twelve parameters: the top three rows of a 4x4 affine matrix, row-major; x keeps the
		// best start.
		double                      a[] = new double [12];
		
		double x[]=new double[12];
		
		// Six rigid parameters: angles about z, y and x, then translation; x2 keeps the best
		// start.
		double a2[] = new double [6];
		
		double x2[]=new double[6];
		
		// 38 targets: 19 source sums weighted by Jacobi, then the matching 19 observed sums
		// weighted by iJacobi, in an order that differs from the u order.
		double y[] = { eq1_x_r,eq2_x_r,eq3_x_r,eq1_y_r,eq2_y_r,eq3_y_r,eq1_z_r,eq2_z_r,eq3_z_r,pxpy,pxpz,pypz,px2py,px2pz,py2pz,pxpy2,pxpz2,pypz2,pxpypz,ieq1_x_r,ieq2_x_r,ieq3_x_r,ieq1_y_r,ieq2_y_r,ieq3_y_r,ieq1_z_r,ieq2_z_r,ieq3_z_r,ipxpy,ipxpz,ipypz,ipx2py,ipx2pz,ipy2pz,ipxpy2,ipxpz2,ipypz2,ipxpypz };
      
		// Choices 0 to 4 map to 1 to 5 divisions per axis, and any other value keeps 3; console
		// mode uses Main.ori. Example: 3 divisions give 27 starts at 0, 120 and 240 degrees per
		// axis.
		double rotdiv = 3;
		
		if (Main.choiceIndex==0)
		{
			rotdiv=1;
		}
		else

		if (Main.choiceIndex==1)
		{
			rotdiv=2;
		}
  		else
  		if (Main.choiceIndex==2)
		{
			rotdiv=3;
		}	
		else
		if (Main.choiceIndex==3)
		{
			rotdiv=4;
		}
		else
		if (Main.choiceIndex==4)
		{
			rotdiv=5;
		}
		
		
		if (Main.isConsole)
		{
			rotdiv=Main.ori;
		}
		
		// Reset so that the counts reflect only this run.
		iterCount=0;
		ori=0;
		// Angle step between grid starts; each angle begins at 0.
		double rotstep= 2.0*Math.PI/rotdiv;
		double rotX,rotY,rotZ;
		double fvalcurrent=0;
		double fvalcurrentlimit=Main.fvalLimit;
		int iterlimit=Main.IterationLimit;
		
		fvalmin=Double.MAX_VALUE;
		
		 // Affine branch: each start is Rz*Ry*Rx with zero translation.
		 if (!Main.isRigid)
		 {
			//////processing//////////
			rotZ=0;
			for (k=0;k<rotdiv;k++)
			{
				rotY=0;
				rotZ_mtx=Matrix.identity(4, 4);
				rotZ_mtx.set(0, 0, Math.cos(rotZ));
				rotZ_mtx.set(0, 1, -Math.sin(rotZ));  
				rotZ_mtx.set(1, 0, Math.sin(rotZ));
				rotZ_mtx.set(1, 1, Math.cos(rotZ));
					
					for (j=0;j<rotdiv;j++)
					{
						rotX=0;
						rotY_mtx=Matrix.identity(4, 4);
						rotY_mtx.set(0, 0, Math.cos(rotY));
						rotY_mtx.set(0, 2, Math.sin(rotY));  
						rotY_mtx.set(2, 0, -Math.sin(rotY));
						rotY_mtx.set(2, 2, Math.cos(rotY));
						
						for (i=0;i<rotdiv;i++)
						{
				   			ori++;
				   			
				   		    rotX_mtx=Matrix.identity(4, 4);
				   		    rotX_mtx.set(1, 1, Math.cos(rotX));
				   		    rotX_mtx.set(1, 2, -Math.sin(rotX));  
				   		    rotX_mtx.set(2, 1, Math.sin(rotX));
				   		    rotX_mtx.set(2, 2, Math.cos(rotX));
				   		    
				   		    rot_mtx=rotZ_mtx.times(rotY_mtx).times(rotX_mtx);           	    
				        	a[0]=rot_mtx.get(0, 0);a[1]=rot_mtx.get(0, 1);a[2]=rot_mtx.get(0, 2);			    
				        	   a[3]=rot_mtx.get(0, 3); 	
				                                                                  
				        	a[4]=rot_mtx.get(1,0); a[5]=rot_mtx.get(1, 1);a[6]=rot_mtx.get(1, 2);		    
				        	a[7]=rot_mtx.get(1, 3);
				                                                                  
				        	a[8]=rot_mtx.get(2,0); a[9]=rot_mtx.get(2, 1);a[10]=rot_mtx.get(2, 2);		    	
				        	a[11]=rot_mtx.get(2, 3);
				   			
					        try 
					        {
					        	// Prescan runs use the user iteration limit; the final run uses a
					        	// smaller tolerance argument and 300 iterations.
					        	LM.solve(a, y, func, 0.01, 0.001, iterlimit);
					        }
					        catch (Exception ex) 
					        {
					        	System.err.println("Exception caught:" + ex.getMessage());
					        	System.exit(1);
					        }

					        // LM.iter and LM.e0 are read as static results of the latest call.
					        iterCount+=LM.iter;
					        
					        fvalcurrent=LM.e0;
					        
					        // a is refilled for the next start, so the best parameters are copied
					        // out.
					        if (fvalcurrent<fvalmin)
					        {
					        	fvalmin=fvalcurrent;
					        	System.arraycopy(a, 0, x, 0, 12);
					        }
					        
					        // Error below Main.fvalLimit stops the scan; the same check at each
					        // loop level ends all three loops because fvalcurrent keeps its value.
					        if (fvalcurrent<fvalcurrentlimit)
					        {
					        	break;
					        }
					        
					        rotX+=rotstep;
						}
						
						if (fvalcurrent<fvalcurrentlimit)
				        {
				        	break;
				        }
				        
				        rotY+=rotstep;
					}
					
					if (fvalcurrent<fvalcurrentlimit)
			        {
			        	break;
			        }
			        
			        rotZ+=rotstep;
			}
			
			// Number of starts actually tried, fewer than rotdiv cubed after an early stop.
			Main.oriScan=ori;
			
			if (!Main.isConsole)
			{
				Main.lblNumberOfScanned.setText("Number of scanned orientations: "+ori);
			}
			     
			 ///////////processing end/////////////
		
			mainIterCount=0;
			
			try 
			{
				// Final refinement from the best start.
				LM.solve(x, y, func, 0.01, 0.0001, 300);
			}
			catch (Exception ex) 
			{
				System.err.println("Exception caught: " + ex.getMessage());
				System.exit(1);
			}
		     
			end3 = System.currentTimeMillis();
			
			///////ui/////
			Main.optimizerTime = (float)(end3-start3)/1000;
			////////end ui/////
			
			mainIterCount=LM.iter;
			// Prescan iterations plus final-run iterations.
			totalIter=mainIterCount+iterCount;
			Main.totalIter=totalIter;
			
			if (!Main.isConsole)
			{
				Main.lblNumberOfIterations.setText("Number of iterations: "+totalIter+"  ("+iterCount+" pre-optimizer + "+mainIterCount+" main optimizer)");
			}			

            // Parameters fill the first three rows row-major, and the bottom row is set to 0 0 0
            // 1.
            for (i = 0; i < 3; i++)
            {
            	for (j = 0; j < 4; j++)
            	{
                res[i][j] = x[i*4+j];
            	}
            }
            
            for (j = 0; j < 4; j++)
            {
            	res[3][j]=0;
            }
            res[3][3]=1;
		 }
		 else  //isrigid
		 {
			//////processing//////////

			rotZ=0;
			// Rigid branch: angles are passed directly as start parameters with zero translation.
			for (k=0;k<rotdiv;k++)
			{
				rotY=0;
					
					for (j=0;j<rotdiv;j++)
					{
						rotX=0;
						
						for (i=0;i<rotdiv;i++)
						{
							ori++;
				   			a2[0]=rotZ;
				   			a2[1]=rotY;
				   			a2[2]=rotX;
				   			a2[3]=0;
				   			a2[4]=0;
				   			a2[5]=0;
				   			
					        try 
					        {
					        	LM.solve(a2, y, func, 0.01, 0.001, iterlimit);
					           	
					        }
					        catch (Exception ex) 
					        {
					        	System.err.println("Exception caught:" + ex.getMessage());
					        	System.exit(1);
					        }

					        iterCount+=LM.iter;
					        
					        fvalcurrent=LM.e0;
					        
					        if (fvalcurrent<fvalmin)
					        {
					        	fvalmin=fvalcurrent; 
					        	System.arraycopy(a2, 0, x2, 0, 6); 
					        }
					        
					        if (fvalcurrent<fvalcurrentlimit)
					        {
					        	break;
					        }
					        
					        rotX+=rotstep;
						}
						
						if (fvalcurrent<fvalcurrentlimit)
				        {
				        	break;
				        }
				        
				        rotY+=rotstep;
					}
					
					if (fvalcurrent<fvalcurrentlimit)
			        {
			        	break;
			        }
			        
			        rotZ+=rotstep;
			}
			
			Main.oriScan=ori;
			
			if (!Main.isConsole)
			{
				Main.lblNumberOfScanned.setText("Number of scanned orientations: "+ori);
			}
						
		     
			 ///////////processing end/////////////
		
			mainIterCount=0;
			
			try 
			{
				LM.solve(x2, y, func, 0.01, 0.0001, 300);
			}
			catch (Exception ex) 
			{
				System.err.println("Exception caught: " + ex.getMessage());
				System.exit(1);
			}
		     
			end3 = System.currentTimeMillis();
			
			///////ui/////
			Main.optimizerTime = (float)(end3-start3)/1000;
			////////end ui/////
			
			mainIterCount=LM.iter;
			totalIter=mainIterCount+iterCount;
			Main.totalIter=totalIter;
		  	
			if (!Main.isConsole)
			{
				Main.lblNumberOfIterations.setText("Number of iterations:"+totalIter+"  ("+iterCount+" + "+mainIterCount+")");
			}	
			
			// x2[0], x2[1], x2[2] are the z, y and x angles.
			cx1=Math.cos(x2[0]);
			cx2=Math.cos(x2[1]);
			cx3=Math.cos(x2[2]);
			sx1=Math.sin(x2[0]);
			sx2=Math.sin(x2[1]);
			sx3=Math.sin(x2[2]);
			
			// Expanded Rz(x2[0])*Ry(x2[1])*Rx(x2[2]) with translation x2[3..5], the same
			// composition used for the affine starts.
			res[0][0]=cx1*cx2;					res[0][1]=-sx1*cx3+cx1*sx2*sx3;	res[0][2]=sx1*sx3+cx1*sx2*cx3;		res[0][3]=x2[3];
		 	res[1][0]=sx1*cx2;					res[1][1]=cx1*cx3+sx1*sx2*sx3;	res[1][2]=-cx1*sx3+sx1*sx2*cx3;		res[1][3]=x2[4];
		 	res[2][0]=-sx2;						res[2][1]=cx2*sx3;				res[2][2]=cx2*cx3;					res[2][3]=x2[5];
		 	res[3][0]=0;						res[3][1]=0;					res[3][2]=0;						res[3][3]=1;
		 	

		 }
	    
        // Result maps an observed voxel coordinate to physical units (T0), normalizes it with the
        // observed box (T1), applies res, restores source units with the source box (T2) and
        // divides by the source voxel size (T3).
        Matrix inverseResult=new Matrix(res);
        
        Matrix T0=Matrix.identity(4, 4);
        T0.set(0, 0, voX);
        T0.set(1, 1, voY);
        T0.set(2, 2, voZ);
        
        Matrix T1=Matrix.identity(4, 4);
        T1.set(0, 0, 1.0/scale);
        T1.set(1, 1, 1.0/scale);
        T1.set(2, 2, 1.0/scale);
        
        T1.set(0, 3, -(midOX/scale));
        T1.set(1, 3, -(midOY/scale));
        T1.set(2, 3, -(midOZ/scale));
        
        Matrix T2=Matrix.identity(4, 4);
        T2.set(0, 0, scale);
        T2.set(1, 1, scale);
        T2.set(2, 2, scale);
        
        T2.set(0, 3, midSX);
        T2.set(1, 3, midSY);
        T2.set(2, 3, midSZ);
        
        Matrix T3=Matrix.identity(4, 4);
        T3.set(0, 0, 1.0/vsX);
        T3.set(1, 1, 1.0/vsY);
        T3.set(2, 2, 1.0/vsZ);

        // Example for T1*T0: observed voxel 10 with voxel size 0.5 gives 5, and with midOX=5 and
        // scale=10 that becomes 0.
        T1=T1.times(T0);
        T2=T3.times(T2);
        
        Matrix Result=T2.times(inverseResult).times(T1);

        // The reported algebraic error is that of the final run, not the best prescan value.
        fvalmin=LM.e0;

		Main.alg=fvalmin; 
        
        ////////ui//////////
		if (!Main.isConsole)
		{
	        Main.lblAlgebraicError.setText("Algebraic error: "+Math.round(fvalmin*1000000)/1000000.0);
		}
        ////////end ui//////////
        finRes=Result.inverse();
        
        // Main receives a separate array copy of finRes.
        Main.resultMatrix=finRes.getArrayCopy();
        
        if (!Main.isConsole)
        {
	        // Entries shown rounded to four decimals.
	        Main.textField_R11.setText(Double.toString((double)Math.round(finRes.get(0, 0)*10000)/10000));	Main.textField_R12.setText(Double.toString((double)Math.round(finRes.get(0, 1)*10000)/10000));Main.textField_R13.setText(Double.toString((double)Math.round(finRes.get(0, 2)*10000)/10000));Main.textField_R14.setText(Double.toString((double)Math.round(finRes.get(0, 3)*10000)/10000));	            
	        Main.textField_R21.setText(Double.toString((double)Math.round(finRes.get(1, 0)*10000)/10000));	Main.textField_R22.setText(Double.toString((double)Math.round(finRes.get(1, 1)*10000)/10000));Main.textField_R23.setText(Double.toString((double)Math.round(finRes.get(1, 2)*10000)/10000));Main.textField_R24.setText(Double.toString((double)Math.round(finRes.get(1, 3)*10000)/10000));
	        Main.textField_R31.setText(Double.toString((double)Math.round(finRes.get(2, 0)*10000)/10000));	Main.textField_R32.setText(Double.toString((double)Math.round(finRes.get(2, 1)*10000)/10000));Main.textField_R33.setText(Double.toString((double)Math.round(finRes.get(2, 2)*10000)/10000));Main.textField_R34.setText(Double.toString((double)Math.round(finRes.get(2, 3)*10000)/10000));
        }
	}
}
