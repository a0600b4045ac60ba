/*
 * Lays out a horizontally paged rack of shelf views inside a fling layout, three slots to a page,
 * and lets the user drag a shelf to a new slot. Shelf rows come from CRLocalCache. The helpers
 * share three pieces of state: the shelves list sorted by slot, each shelf's info.position, and
 * the static cell sizes set in onActivityCreated. Drag callbacks move neighbouring shelves while
 * the drag is in progress, and a tap renumbers all shelves and saves the order to the cache. Page
 * callbacks add icons to the incoming page, remove them from the outgoing page, and update the dot
 * indicator.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CRRackFragment extends CRBaseFragment implements
    CRShelfView.shelfViewInterface, CRFlingLayout.Interface {
  private static int shelfOffsetHeight = 0;
  private static int cellWidth         = 0;
  private static int cellHeight        = 0;
  private static int cellStepWidth     = 0;
  
  private final int shelfWidthCount    = 3;
  private final int shelfHeightCount   = 1;
  
  private CRFlingLayout flingLayout = null;
  private TextView pageTextView = null;
  
  private List<CRShelfView> shelves;
  
  /**
   * Orders shelves by ascending info.position; layoutMovingShelf depends on the list staying in
   * this order because it walks it slot by slot.
   */
  private class compareShelf implements Comparator {

    @Override
    public int compare(Object s, Object t) {
      return ((CRShelfView)s).info.position - ((CRShelfView)t).info.position;
    }    
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_rack, container, false);
    
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Example with layoutWidth 900 and layoutHeight 600: the step is 300, the cell width 270, the
    // cell height (int)(270 * 1.618) = 436, and the vertical offset (600 - 436) * 0.5 = 82, which
    // centres the cells vertically.
    cellStepWidth = CRModelRackFragment.layoutWidth / shelfWidthCount;
    cellWidth     = (int) (cellStepWidth * 0.9);
    cellHeight    = (int) (cellWidth * 1.618);
    shelfOffsetHeight = (int)( (CRModelRackFragment.layoutHeight - cellHeight) * 0.5 );

    FrameLayout rootView = (FrameLayout) getView();
    
    flingLayout = new CRFlingLayout(getActivity().getApplicationContext(), this);
    rootView.addView(flingLayout, createParam(CRModelRackFragment.layoutWidth, CRModelRackFragment.layoutHeight));

    final FrameLayout view = rootView;
    // The shelf building is posted to a Handler, so it runs after this callback returns rather
    // than inside it.
    final Runnable renderer = new Runnable() {
      @Override
      public void run() {
        int shelves = Math.max(1, CRLocalCache.instance().lastPositionOfShelf());
        int figures = CRLocalCache.instance().lastPositionOfFigure();
        // The page count is the larger of two estimates: 30 figures give (2 + 2) / 3 = 1 and 7
        // shelves give 7 / 3 + 1 = 3, so the result is 3; shelves is at least 1, so there is
        // always at least one page.
        int page = Math.max((figures / 12 + 1 + 1) / 3, shelves / 3 + 1);
        flingLayout.setPageSize(page);

        initializeShelves(
            getActivity().getApplicationContext(), 
            flingLayout,
            page);

        pageTextView = new TextView(getActivity().getApplicationContext());
        pageTextView.setTextColor(0xFFAAAAAA);
        pageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AhR.dp2px(8, getActivity().getApplicationContext()));
        view.addView(pageTextView, 
            new ViewGroup.LayoutParams(CRModelRackFragment.layoutWidth, CRModelRackFragment.layoutHeight - 4));
        pageTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        
        flingLayout.movePage(0, false);
      }
    };

    Handler handler = new Handler();
    handler.post(renderer);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_rack_and_shop, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_rack) {
      backModelRackFragment();
    } else if (item.getItemId() == R.id.action_shop) {
      replaceFragment(new CRShopFragment());
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Builds one view per stored shelf and then the placeholders, and places each at its slot. pos
   * must rise by at least one per shelf, so stored positions 0, 0, 5 become 0, 1, 5; when infos is
   * null, the placeholders start at slot 0.
   */
  private void initializeShelves(final Context context, final FrameLayout layout, int maxpage) {
    List<CRLocalCache.CRShelfInfo> infos = CRLocalCache.instance().shelvesFromDB();
    int pos = -1;
    
    shelves = new ArrayList<CRShelfView>();
    
    if (null != infos) {
      for (CRLocalCache.CRShelfInfo info : infos) {
        pos = Math.max(pos + 1, info.position);
        final CRShelfView shelf = new CRShelfView(context, this);
        shelves.add(shelf);
        shelf.setInfo(info._id, info.shelfId, pos);
        shelf.setSize(cellWidth, cellHeight);
        Point pt = locationInView(shelf, shelf.info.position);
        shelf.setPosition(pt.x, pt.y);
        layout.addView(shelf);
        shelf.startAnimation();
      }
    }
    
    // Placeholder shelves fill every slot after the last stored one, to the end of the last of
    // maxpage pages of three. Each placeholder is also added to the cache.
    for (int i = pos + 1; i < maxpage * 3; i++) {
      final CRShelfView shelf = new CRShelfView(context, this);
      shelves.add(shelf);
      shelf.setInfo(-1, 0, i);
      shelf.setSize(cellWidth, cellHeight);
      Point pt = locationInView(shelf, shelf.info.position);
      shelf.setPosition(pt.x, pt.y);
      layout.addView(shelf);
      shelf.startAnimation();
      CRLocalCache.instance().addShelfWithAssetId(0);
    }
    
    Collections.sort(shelves, new compareShelf());
  }
  
  /**
   * Only shelves whose slot / 3 equals page are affected; page 1 covers slots 3 to 5.
   */
  public void detachShelfIcons(int page) {
    if (null != shelves) {
      for (CRShelfView f : shelves) {
        if (pageInView(f.info.position) == page) {
          f.removeIcon();
        }
      }
    }
  }
  
  /**
   * Each shelf on the page gets its icon and is placed at its absolute x across all pages.
   */
  public void attachShelfIcons(int page) {
    if (null != shelves) {
      for (CRShelfView f : shelves) {
        if (pageInView(f.info.position) == page) {
          f.setIcon();
          layoutShelf(f, true);
        }
      }
    }
  }

  private void layoutShelf(CRShelfView f, boolean usePage) {
    Point pt = locationInView(f, f.info.position, usePage);
    f.setPosition(pt.x, pt.y);
    f.invalidate();
  }
  
  /**
   * Shifts the dragged shelf one full layout width toward the new page (right for a higher page,
   * left for a lower one) and records the shift with setOffsetMX.
   */
  private void moveShelfOnPage(CRShelfView shelf, int currentPage, int newPage) {
    shelf.getMX();
    int x = (currentPage < newPage ? CRModelRackFragment.layoutWidth : -CRModelRackFragment.layoutWidth);
    shelf.setOffsetMX(x);
    shelf.setPosition(shelf.getMX() + x, shelf.getMY());
  }
  
  // CRShelfView.shelfViewInterface
  @Override
  public void shelfViewTapGesture(CRShelfView sender, MotionEvent e, boolean moving) {
    layoutMovedShelf(sender);
  }

  @Override
  public void shelfViewLongPressGesture(CRShelfView sender, MotionEvent e) {
  }

  @Override
  public void shelfViewPanGesture(CRShelfView sender, MotionEvent e1, MotionEvent e2,
      float distanceX, float distance, long between) {
    // When between exceeds 500 and the shelf's right edge passes the current page's right border,
    // the rack flips forward and carries the shelf along; passing the left border flips back. The
    // shelf moves only if movePage reports a flip. In every other case the neighbours are
    // rearranged around the drag.
    int page = flingLayout.currentPage();
    if (  (500 < between && CRModelRackFragment.layoutWidth * (page + 1) < sender.getMX() + sender.getWidth())) {
      if (flingLayout.movePage(true)) {
        moveShelfOnPage(sender, page, page + 1);
      }
    } else if (500 < between && sender.getMX() < CRModelRackFragment.layoutWidth * page) {
      if (flingLayout.movePage(false)) {
        moveShelfOnPage(sender, page, page - 1);
      }
    } else {
      sender.setIcon();
      layoutMovingShelf(sender);
    }
  }
  
  private void setPositionOrMove(CRShelfView shelf, int position) {
    Point pt = locationInView(shelf, position);
    shelf.setPosition(pt.x, pt.y);
  }
  
  /**
   * Adds the new view to shelves at its cached slot but not to any layout; addShelfOnLayout does
   * that part.
   */
  private CRShelfView addShelf(int id) {
    CRShelfView f = new CRShelfView(getActivity().getApplicationContext(), this);
    CRLocalCache.CRShelfInfo info = CRLocalCache.instance().shelfWithId(id);
    f.setInfo(id, info.shelfId, info.position);
    f.setSize(cellWidth, cellHeight);
    f.setIcon();
    shelves.add(f);
    layoutShelf(f, true);
    return f;
  }
  
  private void addShelfOnLayout(FrameLayout container, CRShelfView f) {
    container.addView(f, createParam(cellWidth, cellHeight));
    f.setIcon();
    layoutShelf(f, true);
  }

  private void removeShelfOnLayout(FrameLayout container, CRShelfView f) {
    if (container.indexOfChild(f) >= 0) {
      container.removeView(f);
    }
    if (shelves.indexOf(f) >= 0) {
      shelves.remove(f);
    }
  }

  /**
   * Records in info.moving_position the slot the dragged shelf's x rounds to, and redoes the
   * layout only when that slot changes. All other shelves first return to their stored slots.
   * Then, walking the sorted list from the dragged slot, each shelf in the current slot is pushed
   * one slot right, and the walk continues from where that shelf now sits. It stops at a gap or at
   * the dragged shelf; dragging onto slot 2 with shelves at 2 and 3 moves them to 3 and 4.
   */
  private void layoutMovingShelf(CRShelfView view) {
    boolean isChanged = false;
    int moving_position = positionInView(view);
    for (CRShelfView f : shelves) {
      if (f == view) {
        if (f.info.moving_position != moving_position) {
          isChanged = true;
          f.info.moving_position = moving_position;
        }
        break;
      }
    }
    if (isChanged) {
      for (CRShelfView f : shelves) {
        if (f != view) {
          setPositionOrMove(f, f.info.position);
        }
      }

      int position = moving_position;
      
      for (CRShelfView f : shelves) {
        if (position == f.info.position) {
          position++;
          if (f != view) {
            setPositionOrMove(f, position);
            position = positionInView(f);
          } else {
            break;
          }
        } else if (position < f.info.position) {
          break;
        }
      }
    }
  }

  /**
   * Every shelf takes the slot its x rounds to, and the list is stable-sorted, so shelves sharing
   * a slot keep their list order. The shelves are then renumbered 0, 1, 2 and so on with no gaps,
   * turning slots 0, 2, 2, 5 into 0, 1, 2, 3, and the result is saved.
   */
  private void layoutMovedShelf(CRShelfView view) {
    for (CRShelfView f : shelves) {
      if (view == f) {
        int position = positionInView(f);
        Point pt = locationInView(view, position);
        f.setPosition(pt.x, pt.y);
        f.info.position = position;
        f.info.moving_position = position;
      } else {
        int position = positionInView(f);
        f.info.position = position;
        f.info.moving_position = position;
      }
    }
    Collections.sort(shelves, new compareShelf());
    int pos = 0;
    for (CRShelfView f : shelves) {
      setPositionOrMove(f, pos);
      f.info.position = pos;
      f.invalidate();
      pos++;
    }
    CRLocalCache.instance().setShelfWithArray(shelves);
  }

  /**
   * Slot 7 is on page 2.
   */
  private int pageInView(int position) { return position / shelfWidthCount; }
  
  private Point locationInView(CRShelfView view, int position) {
    return locationInView(view, position, true);
  }

  /**
   * With usePage the x is absolute across pages, so slot 4 at step 300 gives 1200; without it the
   * slot wraps within one page and gives 300.
   */
  private Point locationInView(CRShelfView view, int position, boolean usePage) {
    int x = position * cellStepWidth;
    if (!usePage) {
      x = position % shelfWidthCount * cellStepWidth; 
    }
    return new Point(x, shelfOffsetHeight);
  }
  
  /**
   * Rounds to the nearest slot by adding half a step before dividing: x 460 at step 300 gives 610
   * / 300 = 2. Any x left of the first slot clamps to 0, so x -500 gives -1 and then 0.
   */
  private int positionInView(CRShelfView view) {
    int x = (view.getMX() + cellStepWidth / 2) / cellStepWidth;
    if (x <= 0) {
      x = 0;
    }
    return x;
  }
  
  private ViewGroup.LayoutParams createParam(int w, int h) {
    return new ViewGroup.LayoutParams(w, h);
  }
  
  /**
   * Draws one circle per page and fills the one at num: num 1 of size 3 gives ◯●◯. If num is
   * outside 0 to size - 1, every circle stays hollow.
   */
  public void setPage(int num, int size) {
    String str = "";
    for (int i = 0; i < size; i++) {
      if (num == i) {
        str = str + "●";
      } else {
        str = str + "◯";
      }
    }
    pageTextView.setText(str);
    pageTextView.bringToFront();
    pageTextView.invalidate();
  }

  @Override
  public void flingLayoutPageWillMove(CRFlingLayout sender, int page, int new_page) {
    // Icons are added to the incoming page before the move starts; the outgoing page's icons are
    // removed afterwards, and only if the page actually changed.
    attachShelfIcons(new_page);
  }

  @Override
  public void flingLayoutPageDidMoved(CRFlingLayout sender, int page, int old_page) {
    if (page != old_page) {
      detachShelfIcons(old_page);
    }
    setPage(flingLayout.currentPage(), flingLayout.pageSize());
  }
}
