/*
 * Holds a serializable scene description (models with their motions and offsets, a start time, a
 * time offset, a background, camera state and a bgm path) and replays it through
 * FigureViewActivity's static scene API. load resets the scene, loads each model followed by its
 * motions, then settles physics, background and camera. hasMotion applies the same motion test
 * load uses, without loading anything. Asset.getZipAssetId recovers the numeric id from a path
 * that points inside a downloaded zip archive.
 */
package jp.co.ixmevo.AhR;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public class AssetSet implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static class Asset implements Serializable {
		private static final long serialVersionUID = 1L;
		public String path;
		public boolean sjis;
		public int index;
		
		/**
		 * Returns -1 when the path has no ".zip/" segment. Otherwise the zip file name must be
		 * "assets." (7 characters), then digits, then ".zip", the form CRAssetLoader writes. For
		 * example, "/d/assets.12.zip/a.pmd" gives the file name "assets.12.zip" and the id 12. A
		 * non-numeric middle part makes Integer.valueOf throw NumberFormatException.
		 */
		public int getZipAssetId() {
			int zid = -1;
			int pos = path.indexOf(".zip/");
			if (pos >= 0) {
				File file = new File(path.substring(0, pos + 4));
				String fname = file.getName();
				String fid = fname.substring(7, fname.length() - 4);
				zid = Integer.valueOf(fid); 
			}
			
			return zid;		
		}
	}

	public static class Model extends Asset {
		private static final long serialVersionUID = 1L;
		public Vector<Asset> motions = new Vector<Asset>();
		public float[] offset = new float[3];
		
		public Model() {
			offset[0] = 0f;
			offset[1] = 0f;
			offset[2] = 0f;
		}
	}
	
	public Vector<Model> models = new Vector<Model>();
	public float startTimePosition;
	public String bgm;
	public String bg;
	public float[] cameraState;
	public int timeOffset;

	public void load() {
		FigureViewActivity.resetSceneForLoading();
		
		FigureViewActivity.qualified();
		boolean motionLoaded = false;
		// Counts only the models that were actually loaded. The offset index therefore matches
		// each model's load position even when entries with null or empty paths are skipped.
		int modelIndex = 0;
		
		for (final Model model : models) {
			if (model.path != null && !model.path.isEmpty()) {
				final File modelFileToLoad = new File(model.path);
				FigureViewActivity.loadAsset(modelFileToLoad, model.sjis);
				FigureViewActivity.setOffsetPositionForModel(modelIndex, model.offset[0], model.offset[1], model.offset[2]);
				modelIndex++;
				
				for (final Asset motion : model.motions) {
					if (motion.path != null && !motion.path.isEmpty()) {
						File motionFileToLoad = new File(motion.path);
						FigureViewActivity.loadAsset(motionFileToLoad, motion.sjis);
						FigureViewActivity.applyPhysicCache(modelFileToLoad, motionFileToLoad, motion.sjis);
						motionLoaded = true;
					}					
				}				
			}
		}
		
		FigureViewActivity.singleton.timeOffset = this.timeOffset;
		
		if (motionLoaded) {
			FigureViewActivity.seek(startTimePosition);
			if (!FigureViewActivity.applyingCachedPhysicsResult()) {
				FigureViewActivity.idlePhysicsWithAnimation();
			}
		} else {
			FigureViewActivity.idlePhysics();
		}
		
		if (this.bg != null) {
			File bgFileToLoad = new File(this.bg);
			FigureViewActivity.loadAsset(bgFileToLoad, false);			
		} else {
			FigureViewActivity.backdropOff();
		}

		if (this.cameraState != null) {
			FigureViewActivity.setCameraState(cameraState);
		}
	}
	
	/**
	 * Uses the same filter as load, so motions under a model with a null or empty path do not
	 * count. The break leaves only the inner loop, but the result is the same.
	 */
	public boolean hasMotion() {
		boolean containsMotion = false;
		for (final Model model : models) {
			if (model.path != null && !model.path.isEmpty()) {
				for (final Asset motion : model.motions) {
					if (motion.path != null && !motion.path.isEmpty()) {
						containsMotion = true;
						break;
					}		
				}
			}
		}
		
		return containsMotion;
	}
}
