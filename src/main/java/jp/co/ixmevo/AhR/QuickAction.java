/*
 * Shows a popup anchored to a view, listing ActionItems with an arrow pointing at the anchor. The
 * constructor inflates the layout once and builds the PopupWindow, addActionItem appends rows to
 * the tracks container, and show measures the content, picks the side with more room, places the
 * popup and arrow, and chooses an animation. Items must be added before show, because show
 * measures the layout as it stands.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * アンカーのビューを指す吹き出し型のポップアップ。
 * R.layout.popup の tracks に ActionItem を R.layout.action_item で並べ、
 * アンカー側に矢印（arrow_up / arrow_down）を出す。
 */
public class QuickAction {
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/**
	 * Asks animationStyle to pick left, right or center from the anchor's horizontal position.
	 */
	public static final int ANIM_AUTO = 5;

	private final View anchor;
	private final PopupWindow window;
	private final LayoutInflater inflater;
	private final View rootView;
	private final ViewGroup tracks;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	/**
	 * Any value not matching the left or right constant ends up as the center animation.
	 */
	private int animStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.popup, null);
		tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		window.setContentView(rootView);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 外側のタップで閉じる
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Rows are appended in call order, and a null icon or null title hides that view, so an item
	 * with neither shows an empty row.
	 */
	public void addActionItem(ActionItem item) {
		View itemView = inflater.inflate(R.layout.action_item, tracks, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
		TextView title = (TextView) itemView.findViewById(R.id.title);

		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
		} else {
			icon.setVisibility(View.GONE);
		}
		if (item.getTitle() != null) {
			title.setText(item.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}

		// 項目のタップで閉じる
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every item only dismisses the popup; no item-specific action is run.
				window.dismiss();
			}
		});
		tracks.addView(itemView);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		// Screen coordinates are used because the popup is later placed with showAtLocation, which
		// also takes screen coordinates.
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// An unspecified measure gives the content's natural size; the arrow widths that showArrow
		// reads also come from this pass.
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Width is capped at the screen width, but height is limited later by the room on the
		// chosen side.
		int width = Math.min(rootView.getMeasuredWidth(), screenWidth);
		int height = rootView.getMeasuredHeight();

		// 横はアンカーの中央に合わせ、画面に収める
		int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));

		// 縦は広い側（上か下）に出す。入りきらなければ高さを詰める
		int spaceAbove = anchorRect.top;
		// For example, on a 1920-pixel-high screen with the anchor from 1500 to 1600, there are
		// 1500 pixels above and 320 below, so the popup opens above.
		int spaceBelow = screenHeight - anchorRect.bottom;
		// Ties go below, because the popup opens above only when there is strictly more room
		// there.
		boolean onTop = spaceAbove > spaceBelow;
		int y;
		if (onTop) {
			// For example, with 800 pixels of content and only 600 above, the height becomes 600
			// and the popup's top lands at screen y 0.
			if (height > spaceAbove) {
				height = spaceAbove;
				window.setHeight(height);
			}
			y = anchorRect.top - height;
		} else {
			if (height > spaceBelow) {
				height = spaceBelow;
				window.setHeight(height);
			}
			// Below the anchor the popup starts exactly at the anchor's bottom edge.
			y = anchorRect.bottom;
		}

		// A popup above the anchor shows its bottom arrow pointing down at it. The anchor's center
		// is converted to popup-relative x, so with the anchor centered at 100 and the popup at x
		// 0, the arrow is centered at 100 inside the popup.
		showArrow(onTop ? arrowDown : arrowUp, onTop ? arrowUp : arrowDown, anchorRect.centerX() - x);
		// The animation is chosen from the anchor's screen x, not from the popup-relative arrow x.
		window.setAnimationStyle(animationStyle(anchorRect.centerX(), screenWidth, onTop));
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/** アンカーを向く矢印を出し、先端をアンカーの中央に合わせる */
	private void showArrow(ImageView shown, ImageView hidden, int centerX) {
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		// Centers the arrow image on centerX using the width from the earlier measure pass; a
		// centerX near 0 can give a negative margin.
		param.leftMargin = centerX - shown.getMeasuredWidth() / 2;
		shown.setLayoutParams(param);
		shown.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden arrow's space, so the layout height does not
		// depend on the side chosen.
		hidden.setVisibility(View.INVISIBLE);
	}

	private int animationStyle(int arrowX, int screenWidth, boolean onTop) {
		int style = animStyle;
		if (style == ANIM_AUTO) {
			// Splits the screen into quarters; on a 1080-pixel-wide screen, x ≤ 270 grows from the
			// left, x ≥ 810 from the right, and anything between from the center.
			if (arrowX <= screenWidth / 4) {
				style = ANIM_GROW_FROM_LEFT;
			} else if (arrowX >= screenWidth * 3 / 4) {
				style = ANIM_GROW_FROM_RIGHT;
			} else {
				style = ANIM_GROW_FROM_CENTER;
			}
		}
		// Pop-up styles are used above the anchor and pop-down styles below it.
		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		default:
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}
}
