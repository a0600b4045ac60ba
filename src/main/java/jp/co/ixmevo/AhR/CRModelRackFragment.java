/*
 * Shows the user's figures on a horizontally paged set of shelves, three columns by four rows
 * (twelve slots) per page, with a shelf image behind each page and a row of page markers below.
 * setupLayoutSize turns the static layoutWidth and layoutHeight into cell and row sizes, and
 * locationInView and positionInView use those sizes and each figure's pivot to convert between a
 * slot number and screen coordinates. Figures and shelves are read from CRLocalCache in
 * onActivityCreated, and CRFlingLayout page callbacks load the incoming page's bitmaps and drop
 * the outgoing page's. A long press puts every figure into moving mode, pans shift neighbours live
 * and can flip pages, a tap flagged as moving commits slots, and the next touch on the pager saves
 * the order. A plain tap opens FigureViewActivity, and its result writes the edited pose, motion,
 * camera and background back to the cache.
 */
package jp.co.ixmevo.AhR;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.ixmevo.AhR.CRLocalCache.CRAsset;
import jp.co.ixmevo.AhR.CRLocalCache.CRAssetZipFile;
import jp.co.ixmevo.AhR.CRLocalCache.CRContentCategory;
import jp.co.ixmevo.AhR.CRLocalCache.CRFigureInfo;
import jp.co.ixmevo.AhR.CRLocalCache.CRShelfInfo;

/**
 * Acts as the delegate for both CRFigureView gestures and CRFlingLayout page moves.
 */
public class CRModelRackFragment extends CRBaseFragment implements CRFigureView.figureViewInterface, CRFlingLayout.Interface {
	
	/** @brief layout size */
	private static int shelfWidth = 0;
	/**
	 * These sizes and shelfWidth are static, so every instance and RackView share them; they stay
	 * zero until setupLayoutSize runs.
	 */
	private static int shelfOffsetHeight = 0;
	private static int shelfStepHeight = 0;
	private static int cellWidth = 0;
	private static int cellStepWidth = 0;
	/**
	 * layoutWidth and layoutHeight are public and must be set before onCreateView, because
	 * setupLayoutSize reads them; at zero every derived size is zero.
	 */
	public static int layoutWidth = 0;
	public static int layoutHeight = 0;
	public static int figureHeight = 0;
	/**
	 * A page holds 3 * 4 = 12 slots; slot n sits in column n % 3, row (n % 12) / 3, on page n /
	 * 12.
	 */
	private final int shelfWidthCount = 3;
	private final int shelfHeightCount = 4;
	
	/**
	 * Kept in ascending info.position order by compareFigure after loading and after each drop;
	 * layoutMovingFigure relies on that order. Set to null in onDestroyView.
	 */
	public List<CRFigureView> figures = new ArrayList<CRFigureView>();
	public List<RackView> racks = new ArrayList<RackView>();
	private CRFlingLayout flingLayout;
	/**
	 * True from a long press until the next touch handled by the pager's touch listener; while
	 * true, taps and pans rearrange figures.
	 */
	private boolean isMovingFigures;
	
	/**
	 * Static, so the popup banner shows on the first onStart of the process and later starts try
	 * the shop tutorial instead.
	 */
	public static boolean initPupupBanner = false;
	private TextView pageTextView;
	/**
	 * Static page index restored in onActivityCreated, so the pager reopens on the last viewed
	 * page after the view is rebuilt.
	 */
	private static int selectedPageIndex = 0;
	/**
	 * Model id of a newly added figure; onStart plays the effect on the figure with this model and
	 * resets it to 0, which means none.
	 */
	private static int appearanceModel = 0;

	/**
	 * Only flags the asset for the appearance effect at the next onStart; nothing is stored here.
	 */
	public static void addContent(CRContentCategory content) {
		appearanceModel = content.AssetId;
	}
	
	/**
	 * Only the first model in the set is used, and a null or empty list does nothing. An existing
	 * figure for that model just gets its pose updated; a new model is added to the shelf store,
	 * flagged in appearanceModel for the effect, and then given the same update.
	 */
	public static void unlockFigure(AssetSet assetSet, float[] pivot) {
		if (assetSet.models != null && assetSet.models.size() > 0) {
			final int modelId = assetSet.models.get(0).getZipAssetId();
			if (CRLocalCache.instance().hasFigureWithModelId(modelId)) {
				CRFigureInfo info = CRLocalCache.instance().figureInfoWithModelId(modelId);
				updatePivot(assetSet, info, pivot);
			} else {
				appearanceModel = modelId;
				int id = CRLocalCache.instance().addFigureToShelfWithAssetId(modelId);
				CRFigureInfo info = CRLocalCache.instance().figureInfoWithId(id);
				CRLocalCache.instance().updateAssetZipFileWithAssetId(modelId, 0);
				updatePivot(assetSet, info, pivot);
			}
		}
	}
	
	/**
	 * Copies a viewer result into the stored figure record and saves it. Expects assetSet.models
	 * to be non-empty, as unlockFigure checks. Motion index and time are reset to 0 here, unlike
	 * updateFigure, which stores the returned time. A present cameraState needs at least six
	 * entries.
	 */
	public static void updatePivot(AssetSet assetSet, CRFigureInfo info, float[] pivot) {
		AssetSet.Model model = assetSet.models.get(0);
		if (model != null && model.motions.size() > 0) {
			AssetSet.Asset motion = model.motions.get(0);
			if (motion != null) {
				final int motionId = motion.getZipAssetId();
				CRLocalCache.instance().updateAssetZipFileWithAssetId(motionId, 0);
				info.motionId = motion.getZipAssetId();
				info.motionIndex = 0;
				info.motionNumber = 0;
			}
		}
		
		info.pivotX = pivot[0];
		info.pivotY = pivot[1];
		
		if (assetSet.cameraState != null) {
			info.cameraState0 = assetSet.cameraState[0];
			info.cameraState1 = assetSet.cameraState[1];
			info.cameraState2 = assetSet.cameraState[2];
			info.cameraState3 = assetSet.cameraState[3];
			info.cameraState4 = assetSet.cameraState[4];
			info.cameraState5 = assetSet.cameraState[5];
		}
		
		info.bg = assetSet.bg;
		info.bgm = assetSet.bgm;
		
		CRLocalCache.instance().updateFigureInfo(info);
	}

	/**
	 * The thumbnail file's name must be the decimal model id, or Integer.parseInt throws; a null
	 * or missing file ends the call with nothing saved. With no figure view for that model the
	 * data goes to the cache through unlockFigure and the views on screen are left as they are.
	 */
	public void updateFigure(File thumbnail, float[] povot, AssetSet assetSet, int time) {
		if (thumbnail == null || thumbnail.exists() == false) {
			return;
		}
		
		final int modelId = Integer.parseInt(thumbnail.getName());
		CRFigureView figure = null;
		for (CRFigureView f : figures) {
			if (f.info.modelId == modelId) {
				figure = f;
				break;
			}
		}
		
		if (figure == null) {
			unlockFigure(assetSet, povot);
		}
		
		if (figure != null) {
			figure.info.pivotX = povot[0];
			figure.info.pivotY = povot[1];
			figure.setIcon();
			
			// The pivot feeds locationInView, so the figure is placed again after the pivot
			// changes to stay on its slot.
			Point pt = locationInView(figure, figure.info.position);
			figure.setPosition(pt.x, pt.y);
			
			if (assetSet.models != null && assetSet.models.size() > 0) {
				AssetSet.Model model = assetSet.models.get(0);
				if (model != null && model.motions.size() > 0) {
					AssetSet.Asset motion = model.motions.get(0);
					if (motion != null) {
						figure.info.motionId = motion.getZipAssetId();
						figure.info.motionIndex = 0;
						// The playback time returned by the viewer is kept as motionNumber, which
						// tapedToFigureActivity sends back as time_position on the next tap.
						figure.info.motionNumber = time;
					}
				}
			}
			
			if (assetSet.cameraState != null) {
				figure.info.cameraState0 = assetSet.cameraState[0];
				figure.info.cameraState1 = assetSet.cameraState[1];
				figure.info.cameraState2 = assetSet.cameraState[2];
				figure.info.cameraState3 = assetSet.cameraState[3];
				figure.info.cameraState4 = assetSet.cameraState[4];
				figure.info.cameraState5 = assetSet.cameraState[5];
			}
			
			figure.info.bg = assetSet.bg;
			figure.info.bgm = assetSet.bgm;
			
			CRLocalCache.instance().updateFigureInfo(figure.info);
		}
	}
	
	/**
	* @brief given Fragment does not destroy
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Retained across configuration changes, so instance state outlives the view;
	    // onDestroyView clears the view-bound fields and onActivityCreated rebuilds them.
	    setRetainInstance(true);
	}
	
	/**
	* @brief create view inflates xml
	*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_modelrack, container, false);
		Logger.d("CRModelRackFragment", "onCreateView");
		
		// Sizes must be ready before onActivityCreated builds racks and figures, which place
		// themselves with these values.
		setupLayoutSize();
		return rootView;
	}
	
	public void onDetach() { super.onDetach(); }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Detaching the delegate stops CRFlingLayout callbacks reaching this fragment after its
        // views are gone; the list methods that page callbacks use check figures and racks for
        // null.
        flingLayout.detachDelegate();
        flingLayout = null;
        figures = null;
        racks = null;
        Logger.d("CRModelRackFragment", "onDestroyView");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d("CRModelRackFragment", "onActivityCreated");
		
		CRFlingLayout fling = new CRFlingLayout(getActivity().getApplicationContext(), this);
		if (fling != null) {
			flingLayout = fling;
			FrameLayout viewPager = (FrameLayout)getView().findViewById(R.id.view_pager);
			// The pager's page count comes from maxPage, computed the same way as the rack count
			// in initializeRacks, since page callbacks index racks by page.
			viewPager.addView(flingLayout, createParam(layoutWidth, layoutHeight));
			flingLayout.setPageSize(maxPage());
			// Racks are inserted at child index 0, so they draw behind the figures whatever order
			// they are added in.
			initializeRacks(getActivity().getApplicationContext(), flingLayout);
			initializeFigures(getActivity().getApplicationContext(), flingLayout);
		    
			{
				pageTextView = new TextView(getActivity().getApplicationContext());
				pageTextView.setTextColor(0xffaaaaaa);
				pageTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, AhR.dp2px(8, getActivity().getApplicationContext()) );
				// The marker label spans the layout height minus 44dp and 4 pixels, and bottom
				// gravity puts the markers just above that strip.
				viewPager.addView(pageTextView, new ViewGroup.LayoutParams(layoutWidth, layoutHeight - 4 - AhR.dp2px(44, getActivity().getApplicationContext()) ));
				pageTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			}
	        
	        
	        // Reopens the page kept in the static selectedPageIndex, with no animation.
	        flingLayout.movePage(selectedPageIndex, false);
		}
		
		// Any touch this listener receives ends moving mode and writes the figures, in list order,
		// to the shelf store; outside moving mode it only passes through to performClick.
		flingLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isMovingFigures) {
					isMovingFigures = false;
					for (CRFigureView f : figures) {
						f.setMovingMode(isMovingFigures);
					}
					CRLocalCache.instance().setFiguresToShelfWithArray(figures);
				}
				
		        return v.performClick();
			}
		});
		
		setupButtons(getView());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.d("CRModelRackFragment", "onStart");
		
        // Posted to the main looper so it runs after onStart returns; the first start per process
        // shows the banner, every later one tries the tutorial.
        Runnable renderer = new Runnable() {
            @Override
            public void run() {
                if (!initPupupBanner) {
                    initPupupBanner = true;
                    showPupupBanner();
                } else {
                    showTutorial();
                }
            }
        };
        Handler handler = new Handler();
        handler.post(renderer);
        
        // A pending appearance plays on the first figure with that model id; the flag is cleared
        // even when none matches.
        if (appearanceModel > 0) {
        	for (CRFigureView f : figures) {
        		if (f.info.modelId == appearanceModel) {
        			startParticleAt(f);
        			break;
        		}
        	}
        	appearanceModel = 0;
        }
	}
	
	public void onResume() {
		super.onResume();
		getFragmentManager().invalidateOptionsMenu();
		Logger.d("CRModelRackFragment", "onResume");
		
		if (flingLayout != null) {
			flingLayout.invalidate();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Runs only when the server setting names a positive image id. The image is scaled to fit the
	 * layout height less 20 and the width less one and a half button widths: a 400x600 image in a
	 * 768x1363 layout with a 100 px button gives s = min(1343/600, 618/400) = 1.545, about
	 * 618x927. The popup is anchored to the info button.
	 */
	private void showPupupBanner() {
    	if (AhR.serverSetting.ID_POPUP_IMAGE > 0) {
    		Bitmap bmp = CRLocalCache.instance().imageWithAssetId(getActivity().getApplicationContext(), AhR.serverSetting.ID_POPUP_IMAGE);
    		Button button = (Button) getView().findViewById(R.id.rackInfoButton);
    		if (bmp != null) {
    			final double s = Math.min((layoutHeight - 20)/ (double)bmp.getHeight(), (layoutWidth - button.getWidth() * 1.5f)/ (double)bmp.getWidth());
    			bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * s), (int)(bmp.getHeight() * s), false);
    		}
    		
    		if (bmp != null) {
    			Drawable drawable = new BitmapDrawable(getResources(), bmp);
	    		ActionItem item = new ActionItem();
	    		item.setIcon(drawable);
		        
		        QuickAction qa = new QuickAction(button);
		        qa.addActionItem(item);
		        qa.setAnimStyle(QuickAction.ANIM_AUTO);
		        qa.show();
    		}	
    	}
	}
	
	/** チュートリアルです */
    private boolean showTutorial() {
    	if (getActivity() == null || getActivity().getApplicationContext() == null) return false;
    	// Returns true only the first time; the flag is written with commit before the tip shows,
    	// so it appears once for these preferences even if dismissed at once.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    Boolean res = sp.getBoolean("phase2.tutorial.shop", false);

	    if (res == false){
	    	sp.edit().putBoolean("phase2.tutorial.shop", true).commit();
			
	    	Button button = (Button) getView().findViewById(R.id.rackShopButton);
	    	ActionItem item = new ActionItem();
    		item.setTitle(getString(R.string.tutorial_shop));
	        
	        QuickAction qa = new QuickAction(button);
	        qa.addActionItem(item);
	        qa.setAnimStyle(QuickAction.ANIM_AUTO);
	        qa.show();
	        return true;
	    }
	    return false;
    }
	
	/** button */
	private void setupButtons(View rootView) {
		// The five toolbar buttons map to selectMenu indices 0 to 4 in this order; the two must
		// stay matched.
		Button rackShopButton = (Button) rootView.findViewById(R.id.rackShopButton);
		rackShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenu(0);
			}
		});
		
		Button rackMotionButton = (Button) rootView.findViewById(R.id.rackMotionButton);
		rackMotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenu(1);
			}
		});
		
		Button rackRackButton = (Button) rootView.findViewById(R.id.rackRackButton);
		rackRackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenu(2);
			}
		});
		
		Button rackInfoButton = (Button) rootView.findViewById(R.id.rackInfoButton);
		rackInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenu(3);
			}
		});
		
		Button rackHelpButton = (Button) rootView.findViewById(R.id.rackHelpButton);
		rackHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenu(4);
			}
		});
	}
	/**
	 * Each index replaces this fragment with a new screen instance; indices outside 0 to 4 do
	 * nothing.
	 */
	private void selectMenu(int index) {
		if ( index == 0 ) {
			replaceFragment(new CRShopFragment());
		}
		if ( index == 1 ) {
			replaceFragment(new CRMotionListFragment());
		}
		if ( index == 2 ) {
			replaceFragment(new CRRackFragment());
		}
		if ( index == 3 ) {
			replaceFragment(new CRInfoFragment());
		}
		if ( index == 4 ) {
			replaceFragment(new CRHelpFragment());
		}
	}
	
	/** @brief Figure */
	@SuppressLint("UseValueOf")
	private CRFigureView addFigure(int id) {
		
    	// Builds a view from the stored record for id, appends it to figures and places it with
    	// usePage false, so its x is the page-0 x whatever page its slot is on. It is not added to
    	// a layout here and figures is not re-sorted.
    	CRFigureView f = new CRFigureView(getActivity().getApplicationContext(), this);
    	CRFigureInfo info = CRLocalCache.instance().figureInfoWithId(id);
    	f.setInfo(
    			id,
    			info.modelId,
    			info.position,
    			info.motionId,
    			info.motionIndex,
    			info.motionNumber,
    			info.pivotX,
    			info.pivotY,
    			info.bg,
    			info.bgm
    	);
    	f.setSize(cellWidth, cellWidth);
		f.setIcon();
		figures.add(f);
		f.setSize(cellWidth, cellWidth);
    	layoutFigure(f, false);
    	return f;
	}

	/** パラーメーター取得*/
	private ViewGroup.LayoutParams createParam(int w, int h) {
		return new ViewGroup.LayoutParams(w, h);
	}
	
	/** show tap to figure activity */
	private void tapedToFigureActivity(final CRFigureInfo info) {
		// Shows the progress dialog, then builds the viewer input on the main looper's next turn;
		// onActivityResult or the error branch closes the dialog.
		startDialog();
        Runnable renderer = new Runnable() {
            @Override
            public void run() {
            	Intent intent = new Intent(getActivity(), FigureViewActivity.class);
                AssetSet assetSet = new AssetSet();
                AssetSet.Model model = new AssetSet.Model();
                
                // The model path is filesDir/zip name/filename of the first zip entry; a null
                // entry list shows a toast and stops.
                final String zipName = CRLocalCache.instance().filenameWithAssetId(info.modelId);
                final List<CRAssetZipFile> list = CRLocalCache.instance().assetZipFileWithAssetId(info.modelId);
                
                if (list == null) {
                	showToast("model id error");
                	endDialog();
                } else {
                	final CRAssetZipFile zipInfo = list.get(0);
                    final String filename = zipInfo.Filename;
                    final CRAsset assetInfo = CRLocalCache.instance().assetWithId(info.modelId);
                    final String encode = assetInfo.Encoding;
                    
	                model.path = getActivity().getFilesDir().getPath() + "/" + zipName + "/" + filename;
	                Logger.d("model.path", model.path);
	                // Any encoding other than utf8, compared without case, sets the sjis flag.
	                model.sjis = !encode.equalsIgnoreCase("utf8");
	                
	                assetSet.models.add(model);
	                
	                // Camera state is sent only when at least one of the six values is non-zero;
	                // all zeros leave cameraState as the new AssetSet has it.
	                if (info.cameraState0 != 0 || info.cameraState1 != 0 ||
	                	info.cameraState2 != 0 || info.cameraState3 != 0 ||
	                	info.cameraState4 != 0 || info.cameraState5 != 0) {
	                	
	                	if (assetSet.cameraState == null) {
	                		assetSet.cameraState = new float[6];
	                	}
	                	assetSet.cameraState[0] = (float)info.cameraState0;
	                	assetSet.cameraState[1] = (float)info.cameraState1;
	                	assetSet.cameraState[2] = (float)info.cameraState2;
	                	assetSet.cameraState[3] = (float)info.cameraState3;
	                	assetSet.cameraState[4] = (float)info.cameraState4;
	                	assetSet.cameraState[5] = (float)info.cameraState5;
	                }
	                
	                AssetSet.Asset motion = new AssetSet.Asset();
	                final String motionZipName = CRLocalCache.instance().filenameWithAssetId(info.motionId);
	                final CRAsset asset = CRLocalCache.instance().assetWithId(info.motionId);
	                final List<CRAssetZipFile> motionList = CRLocalCache.instance().assetZipFileWithAssetId(info.motionId);
	                
	                // Motion is optional: with no zip list for motionId the model gets no motion
	                // and no time_position extra. motionIndex picks the zip entry and must be
	                // within that list.
	                if ( motionList != null ) {
	                	final CRAssetZipFile motionZipInfo = motionList.get(info.motionIndex);
	                	motion.path = getActivity().getFilesDir().getPath() + "/" + motionZipName + "/" + motionZipInfo.Filename;
	                	motion.sjis = !asset.Encoding.equalsIgnoreCase("utf8");
	                	
	                	model.motions.clear();
	                	model.motions.add(motion);
	                	
	                	intent.putExtra("time_position", info.motionNumber);
	                }
	                
	                assetSet.bgm = info.bgm;
	                assetSet.bg = info.bg;
	                
	                
	                intent.putExtra("assetset", assetSet);
	                // The result returns to onActivityResult under REQUEST_3DVIEW.
	                startActivityForResult(intent, AhR.REQUEST_3DVIEW);
                }

            }
        };
        Handler handler = new Handler();
        handler.post(renderer);
	}
	
    /** result of the figure view activity */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);

      // The dialog from tapedToFigureActivity is closed for every result, including other request
      // codes and cancels.
      endDialog();
      if (requestCode == AhR.REQUEST_3DVIEW) {

          if (Activity.RESULT_OK == resultCode) {
              Bundle extras = intent.getExtras();
              if (extras != null) {
            	  AssetSet assetSet = (AssetSet)extras.getSerializable("assetset");
            	  File thumbnail = (File)extras.getSerializable("icon");
            	  // pivot must hold at least two values, x then y, as updateFigure and updatePivot
            	  // read both.
            	  float[] pivot = (float[])extras.getSerializable("pivot");
            	  final int time = extras.getInt("time_position", 0);
            	  updateFigure(thumbnail, pivot, assetSet, time);
              }
          }
      }
    }
    
	private void initializeFigures(Context context, FrameLayout layout) {
		// pos forces strictly increasing slots in read order: stored positions 0, 0, 5 become 0,
		// 1, 5, and 5, 2 become 5, 6. A null result leaves figures unchanged.
		List<CRFigureInfo> infos = CRLocalCache.instance().figuresFromDB();
		if (infos != null) {
			int pos = -1;
			figures = new ArrayList<CRFigureView>();
	    	for (CRFigureInfo info : infos) {
	    		pos = Math.max(pos + 1, info.position);
	        	final CRFigureView f = new CRFigureView(context, this);
	        	figures.add(f);
	        	f.setInfo(
	        			info._id,
	        			info.modelId,
	        			pos,
	        			info.motionId,
	        			info.motionIndex,
	        			info.motionNumber,
	        			info.pivotX,
	        			info.pivotY,
	        			info.bg,
	        			info.bgm
	        	);
	        	f.setSize(cellWidth, cellWidth);
	    		Point pt = locationInView(f, f.info.position);
	    		f.setPosition(pt.x, pt.y);
				layout.addView(f);
			}
			Collections.sort(figures, new compareFigure());
		}
	}
	
    /**
     * Orders views by info.position, ascending.
     */
    private class compareFigure implements Comparator {
        public int compare(Object s,Object t) {
            return( ((CRFigureView)s).info.position - ((CRFigureView)t).info.position );
        }
    }
    
    /**
     * Drops icons only for figures whose slot is on the given page; attachFigureIcons restores
     * them from the page callbacks.
     */
    public void detachFigureIcons(int page) {
    	if (figures != null) {
	    	for (CRFigureView f : figures) {
	    		if (pageInView(f.info.position) == page) {
	    			f.removeIcon();
	    		}
	    	}
    	}
    }
    
    public void attachFigureIcons(int page) {
    	if (figures != null) {
	    	for (CRFigureView f : figures) {
	    		if (pageInView(f.info.position) == page) {
	    			f.setIcon();
	    			// Placed with the page offset so the figure lands in its own page's x range.
	    			layoutFigure(f, true);
	    		}
	    	}
    	}
    }
	
	/**
	 * Shifts a dragged figure one page width towards newPage, e.g. x 700 becomes 1468 in a
	 * 768-wide layout, keeping its place relative to the page the pager just moved to; the same
	 * shift goes to setOffsetMX.
	 */
	private void moveFigureOnPage(CRFigureView figure, int currentPage, int newPage) {
		figure.getMX();
		int x = (currentPage < newPage) ? layoutWidth : -layoutWidth;
		figure.setOffsetMX(x);
		figure.setPosition(figure.getMX() + x, figure.getMY());
	}
	
	/**
	 * With usePage false the page term is dropped, giving the page-0 x.
	 */
	private void layoutFigure(CRFigureView f, boolean usePage) {
		final Point pt = locationInView(f, f.info.position, usePage);
		f.setPosition(pt.x, pt.y);
		f.invalidate();
	}
	
	/**
	 * Live preview while dragging, skipped unless the slot under the dragged view has changed.
	 * Other figures return to their stored slots, then the walk over the sorted list pushes each
	 * figure on the target slot one slot on until a gap or the dragged figure is reached. With
	 * figures at 0, 1, 2, 4 and the one at 4 dragged over slot 1, slot 1 shows at 2, slot 2 at 3,
	 * and the walk stops at 4. Stored positions are unchanged; layoutMovedFigure commits them.
	 */
	private void layoutMovingFigure(CRFigureView view) {
		int moving_position = positionInView(view);
		boolean isChanged = false;
		for (CRFigureView f : figures) {
			if (view != f) {
				continue;
			}
			if (f.info.moving_position != moving_position) {
				isChanged = true;
				f.info.moving_position = moving_position;
			}
			break;
		}
		
		if (isChanged) {
			for (CRFigureView f: figures) {
				if (view != f) {
					final int position = f.info.position;
					final Point pt = locationInView(f, position);
					f.setPosition(pt.x, pt.y);
				}
			}
			
			for (CRFigureView f: figures) {
				if (moving_position == f.info.position) {
					moving_position++;
					if (view != f) {
						final Point pt = locationInView(f, moving_position);
						f.setPosition(pt.x, pt.y);
						// Reads the slot back from the figure's new coordinates so the next
						// comparison uses where it now sits.
						moving_position = positionInView(f);
					} else {
						break;
					}
				} else if (moving_position < f.info.position) {
					break;
				}
			}
		}
	}
	
	/**
	 * On drop, each figure's slot is read from its current screen coordinates, so the preview from
	 * layoutMovingFigure becomes the stored order; only the dropped figure animates into its
	 * snapped slot. The list is then re-sorted; saving to the cache waits for the pager touch.
	 */
	private void layoutMovedFigure(CRFigureView view) {
		Logger.v("INFO", "layoutMovedFigure");
		for (CRFigureView f : figures) {
			if (view == f) {
				final int position = positionInView(f);
				final Point pt = locationInView(view, position);
				f.moveWithAnimetion(pt);
				f.info.position = position;
				f.info.moving_position = position;
			} else {
				final int position = positionInView(f);
				f.info.position = position;
				f.info.moving_position = position;
			}
		}
		Collections.sort(figures, new compareFigure());
	}
	
	/**
	 * Integer division: slots 0 to 11 are page 0, 12 to 23 page 1.
	 */
	private int pageInView(int position) {
		return position / (shelfWidthCount * shelfHeightCount);
	}
	
	private Point locationInView(CRFigureView view, int position) {
		return locationInView(view, position, true);
	}
	
	/**
	 * Gives the point passed to setPosition, offset by the pivot so the pivot sits at the bottom
	 * centre of the slot's cell. With a 768x1363 layout (cellWidth 200, cellStepWidth 256,
	 * shelfStepHeight 227, shelfOffsetHeight 18) and pivot (100, 200), slot 14 is page 1, column
	 * 2, row 0, so x = 768 + 540 + 0 = 1308 and y = 27 + 0 + 18 + 0 = 45.
	 */
	private Point locationInView(CRFigureView view, int position, boolean usePage) {
		final Point pt = new Point((int) view.info.pivotX, (int) view.info.pivotY);
		pt.x = (int) (cellWidth * 0.5 - pt.x);
		pt.y = (cellWidth - pt.y);
		final int page = (usePage) ? position / (shelfWidthCount * shelfHeightCount) : 0;
		final int x = (position % shelfWidthCount) * cellStepWidth + (cellStepWidth - cellWidth)/2;
		final int y = ((position % (shelfWidthCount * shelfHeightCount)) / shelfWidthCount) * shelfStepHeight;
		
		return new Point( (shelfWidth * page) + x + pt.x, shelfStepHeight - cellWidth + y  + shelfOffsetHeight  + pt.y);
	}
	
	/**
	 * Inverse of locationInView from the view's current getMX and getMY. Half a column step and
	 * half a row step are added before dividing, so a figure dragged partway off its anchor rounds
	 * towards the slot under it instead of truncating. With the numbers above, (1308, 45) gives
	 * page 1436 / 768 = 1, column 668 / 256 = 2, row 113 / 227 = 0, so slot 14. Negative results
	 * clamp to 0 and the row to at most 3.
	 */
	private int positionInView(CRFigureView view) {
		final Point pt = new Point((int) view.info.pivotX, (int) view.info.pivotY);
		final Point origin = new Point( view.getMX(), view.getMY() );
		pt.x = (int) (cellWidth * 0.5 - pt.x);
		pt.y = (cellWidth - pt.y);
		
		int page = (origin.x - pt.x + cellStepWidth/2)/shelfWidth;
		int x = ((origin.x - pt.x + cellStepWidth/2) % shelfWidth) / cellStepWidth;
		int y = (origin.y - pt.y - shelfOffsetHeight - (shelfStepHeight - cellWidth) + shelfStepHeight/2) / shelfStepHeight;
		
		page = Math.max(0, page);
		x = Math.max(0, x);
		y = Math.max(0, y);
		y = Math.min(shelfHeightCount - 1, y);
		
		return (page * shelfWidthCount * shelfHeightCount) + (x + y * shelfWidthCount);
	}

	@Override
	public void figureViewTapGesture(CRFigureView sender, MotionEvent e, boolean moving) {
		// With moving set, the tap commits slots through layoutMovedFigure instead of opening the
		// viewer.
		if (moving) {
			layoutMovedFigure(sender);
			return;
		}
		tapedToFigureActivity(sender.info);
	}

	@Override
	public void figureViewLongPressGesture(CRFigureView sender, MotionEvent e) {
		// A long press on any figure switches every figure into moving mode; the pager touch
		// listener switches them back.
		isMovingFigures = true;
		for (CRFigureView f : figures) {
			f.setMovingMode(isMovingFigures);
		}
	}

	@Override
	public void figureViewPanGesture(CRFigureView sender, MotionEvent e1,
			MotionEvent e2, float distanceX, float distance, long between) {
		// Once between exceeds 500, a right edge pushed past the current page's right edge flips
		// forward, or a left edge past its left edge flips back; otherwise neighbours are re-laid
		// out live. The figure is shifted only when movePage reports the flip.
		final int page = flingLayout.currentPage();
		if (500L < between && layoutWidth * (page + 1) < sender.getMX() + sender.getWidth()) {
			if (flingLayout.movePage(true)) {
				moveFigureOnPage(sender, page, page + 1);
			}
		} else if (500L < between && sender.getMX() < layoutWidth * page) {
			if (flingLayout.movePage(false)) {
				moveFigureOnPage(sender, page, page - 1);
			}
		} else {
			sender.setIcon();
			layoutMovingFigure(sender);
		}
	}

	@Override
	public void flingLayoutPageWillMove(CRFlingLayout sender, int page, int new_page) {
		// The incoming page's shelf image and icons load as the move starts.
		attachRackImage(new_page);
		attachFigureIcons(new_page);
	}

	@Override
	public void flingLayoutPageDidMoved(CRFlingLayout sender, int page, int old_page) {
		// The old page's bitmaps and icons are dropped only when the page actually changed, so
		// moving back to the same page keeps them.
		selectedPageIndex = page;
		if (page != old_page) {
			detachRackImage(old_page);
			detachFigureIcons(old_page);
		}
		setPage(sender.currentPage(), sender.pageSize());
	}
	
	/**
	 * One page's shelf background, decoded at the given inSampleSize; attachImage loads the bitmap
	 * and detachImage releases it as pages come and go.
	 */
	public class RackView extends View {
	
		private int inSampleSize;
		private Context context;
		private double height;
		private double width;
		private Bitmap rackImage;
		private Paint paint = new Paint();
		private Rect src = null;
		private Rect dst = null;
	    public CRShelfInfo info = CRLocalCache.newCRShelfInfo();
	    
		public RackView(Context context, int inSampleSize) {
	    	super(context);
	    	this.context = context;
	    	this.inSampleSize = inSampleSize;
		}
	
		/**
		 * Created by setSize or the four-argument setMargin; setPosition and the two-argument
		 * setMargin need it to exist first.
		 */
		FrameLayout.LayoutParams marginLayout = null;
		
		public void setMargin(int w, int h, int l, int t) {
			marginLayout = new FrameLayout.LayoutParams(w, h);
			marginLayout.gravity = Gravity.TOP;
			marginLayout.setMargins(l, t, 0, 0);
			setLayoutParams(marginLayout);
		}
	
		public void setPosition(int x, int y) {
			setMargin(x, y);
		}
		
		public void setMargin(int l, int t) {
			marginLayout.setMargins(l, t, 0, 0);
			setLayoutParams(marginLayout);
		}
		
		/**
		 * Width and height are kept for the scaling in attachImage, which replaces dst once an
		 * image loads.
		 */
		public void setSize(int w, int h) {
			setMargin(w, h, 0, 0);
			this.width = w;
			this.height = h;
			
			dst = new Rect(0, 0, w, h);
		}
	
		public void setInfo(int id, int shelfId, int position) {
			info._id = id;
			info.shelfId = shelfId;
			info.position = position;
		}
		
		public void detachImage() {
			rackImage = null;
		}
		
		/**
		 * A positive shelfId loads that asset from the cache and keeps any previous image if the
		 * load returns null; otherwise the bundled default shelf is decoded. The draw area uses
		 * the same scale and h4 lift as setupLayoutSize so the shelf art lines up with the figure
		 * rows: at 768x1363, s is 0.5, h4 is 105 and dst is (0, -105, 768, 1258), drawing the top
		 * part above the view.
		 */
		public void attachImage() {
			if (info.shelfId > 0) {
				Bitmap thumbnail = CRLocalCache.instance().imageWithAssetId(context, info.shelfId, inSampleSize);
				if (thumbnail != null) {
					rackImage = thumbnail;
				}
			} else {
	    		Resources r = getResources();
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = false;
	    		options.inSampleSize = inSampleSize;
	    		rackImage = BitmapFactory.decodeResource(r, R.drawable.default_shelf, options);
			}
			if (rackImage != null) {
				final double s = Math.max(height/ 2726.0, width/1536.0);
				final int h1 = 700;
				final int h4 = (int) (h1 * s * 0.30);
				src = new Rect(0, 0, rackImage.getWidth(), rackImage.getHeight());
				dst = new Rect(0, -h4, (int) (1536.0 * s), (int) (2726.0 * s) - h4);
				invalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int count = canvas.getSaveCount();
			canvas.save();
			
			if ( rackImage != null ) {
				canvas.drawBitmap(rackImage, src, dst, paint);
			}
			
			canvas.restoreToCount(count);
		}
	}
	
	/** @brief rack */
	private void initializeRacks(Context context, FrameLayout layout) {
		// Creates one layout-sized rack per page, counted as in maxPage, at x = i * layoutWidth;
		// pages beyond the stored shelves get id and shelfId -1, which attachImage shows as the
		// default shelf.
		List<CRShelfInfo> infos = CRLocalCache.instance().shelvesFromDB();
		final int last = CRLocalCache.instance().lastPositionOfFigure();
		final int page = Math.max(pageInView(last) + 1 + 1, infos == null ? 0 : infos.size());
		
		racks = new ArrayList<RackView>();
		for (int i = 0; i < page; i++) {
			final RackView rackView = new RackView(context, 2);
			rackView.setSize(layoutWidth, layoutHeight);
			final int x = i * layoutWidth;
            if (infos != null && i < infos.size()) {
                final CRShelfInfo info = infos.get(i);
                rackView.setInfo(info._id, info.shelfId, i);
            } else {
               	rackView.setInfo(-1, -1, i);
            }
            
            rackView.setPosition(x, 0);
			layout.addView(rackView, 0);
			racks.add(rackView);
		}
	}
	
	/**
	 * The page count is the larger of the shelf record count and the last occupied page plus two,
	 * leaving at least one page after the last figure's: last position 13 is page 1, giving 3
	 * pages unless more shelves are stored.
	 */
	private int maxPage() {
		List<CRShelfInfo> infos = CRLocalCache.instance().shelvesFromDB();
		final int last = CRLocalCache.instance().lastPositionOfFigure();
		final int page = Math.max(pageInView(last) + 1 + 1, infos == null ? 0 : infos.size());
		return page;
	}

	public void detachRackImage(int page) {
		if (racks != null) {
			// page indexes racks directly, so it must be below the rack count.
			final RackView rackView = racks.get(page);
			rackView.detachImage();
		}
	}
	
	public void attachRackImage(int page) {
		if (racks != null) {
			final RackView rackView = racks.get(page);
			rackView.attachImage();
		}
	}
	
	/**
	 * Builds one marker per page with the filled dot at num; for num 1 of 3 the dot is the middle
	 * one. bringToFront keeps the label above the pager in the same parent.
	 */
	public void setPage(int num, int size) {
		String str = "";
		for (int i = 0; i < size; i++) {
			if (num == i) {
				str += "●"; // selected
			} else {
				str += "\u25ef";
			}
		}
		pageTextView.setText(str);
		pageTextView.bringToFront();
		pageTextView.invalidate();
	}

	/** layout size */
	private void setupLayoutSize() {
		// s scales the 1536x2726 shelf art to cover the layout, taking the larger ratio. Cell size
		// 400, row step 455 and figure height 320 are in art units; the row offset is the 700-unit
		// top band less its 30% lift (h4, matched in RackView) less one row step. At 768x1363: s
		// 0.5, cellWidth 200, shelfStepHeight 227, figureHeight 160, cellStepWidth 256, h5 245,
		// shelfOffsetHeight 18.
		isMovingFigures = false;
		final double s = Math.max(layoutHeight/ 2726.0, layoutWidth/1536.0);
		final int h1 = 700;
		final int h2 = 455;
		final int h4 = (int) (h1 * s * 0.30);
		final int h5 = (int) (h1 * s - h4);
		final int h6 = 320;
		shelfWidth = layoutWidth;
		cellWidth = (int)(400 * s);
		shelfStepHeight = (int)(h2 * s);
		figureHeight = (int)(h6 * s);
		cellStepWidth = shelfWidth / shelfWidthCount;
        shelfOffsetHeight = h5 - shelfStepHeight;
        Logger.d("setupLayoutSize", "layoutWidth=" + layoutWidth);
	}

	/**
	 * Only triggers the figure's own effect; onStart calls it for a newly added model.
	 */
	public void startParticleAt(CRFigureView figure) {
		figure.showEffect();
	}
}
