/*
 * Base fragment for the app's screens, bundling back-stack navigation in R.id.container, toasts,
 * alert dialogs and one progress dialog. The wait dialog and its request counter are static, so
 * all fragments share a single dialog. startDialog shows it later on the handler's thread, and a
 * later startDialog or endDialog from any fragment cancels a show that has not run yet. The
 * navigation helpers pop by back-stack index, so callers must know how deep the stack is. reload
 * and the callbackJ methods are empty hooks that a subclass may override.
 */
package jp.co.ixmevo.AhR;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class CRBaseFragment extends Fragment {
	private static ProgressDialog waitDialog = null;
	// Moves on with each start and end, so a dialog still on its way is not shown once a later
	// start or an end has come first.
	private static int dialogRequest = 0;

// FragmentManager
	public void replaceFragment(CRBaseFragment fragment, int position) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(position);
		fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.container, fragment);
		// Pushed with a null name, so backFragment or the Back key undoes this replace.
		ft.addToBackStack(null);
		ft.commit();
	}

	
	public void replaceFragment(CRBaseFragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void backFragment() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
	}

	/**
	 * Pops entry index and every entry above it; an index of 0 empties the stack.
	 */
	public void backFragment(int index) {
		FragmentManager fm = getFragmentManager();
		
		FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
		fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Same as backFragment(0): it clears the whole back stack and returns to what was shown before
	 * the first push, so at least one entry must exist.
	 */
	public void backModelRackFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
		fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	
// Toast
	public void showToast(String text) {
		// Uses the application context, but getActivity() must still be non-null when this runs.
		Toast ts = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.show();

	}
	
    public void startDialog(final String message) {
    	// Taken on the calling thread. new Handler() binds to that thread's Looper, so this must
    	// be called from a thread that has one, such as the UI thread.
    	final int request = ++dialogRequest;
		final Handler handler = new Handler();
		// スレッドを作成
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// ハンドラを介して画面を更新
				handler.post(new Runnable() {
					public void run() {
						if (request != dialogRequest) {
							return;
						}
				    	// Closes any open dialog first. This also advances dialogRequest, which
				    	// does no harm because the request check has already passed.
				    	endDialog();	// 既存のプログレスダイアログは閉じる。
				        if (waitDialog == null) {
				        	// Built from getActivity() at the time the post runs, so the fragment
				        	// must still be attached then.
				        	waitDialog = new ProgressDialog(getActivity());
				        	waitDialog.setCancelable(false);
				        	waitDialog.setMessage(message);
				        	waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        	waitDialog.show();		// ここで表示
				        }
					}
				});
			}
		});
		
		thread.start();
	}

    public void startDialog() {
    	startDialog(getString(R.string.DialogMessage_Loading));
    }

    
    /**
     * Advances the counter before dismissing, so pending startDialog posts no longer match; the
     * reference is dropped even when dismiss throws.
     */
    public void endDialog() {
        dialogRequest++;
        try {
            if (waitDialog != null) {
            	waitDialog.dismiss();
            	waitDialog = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	waitDialog = null;
        }
    }

    /**
     * Works like endDialog, but deferred: the close runs as a message on the handler's thread,
     * after the messages already queued there.
     */
    public void endDialogT() {
		final Handler handler = new Handler();
		// スレッドを作成
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// ハンドラを介して画面を更新
				handler.post(new Runnable() {
					public void run() {
                    	try { Thread.sleep(1); } catch (Exception e) {}
				    	endDialog();	// 既存のプログレスダイアログは閉じる。
					}
				});
			}
		});
		
		thread.start();
    }
// alert
	public void showSimpleDialog(String message) {
        // Shows message as the title with an OK button whose handler is empty; tapping OK just
        // closes the dialog.
        new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
            })
            .show();
	}
	
	public void reload() {
	}
	
	public void callbackJ(JSONObject json, int code) {
		
	}
	public void callbackJArray(ArrayList<String> json, int code) {
	}

}
