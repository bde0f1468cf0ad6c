/*
 * Adapts OpenActivity's items, a list of (TimestampedList, AppDataModel) pairs, to its ListView by
 * binding each pair into an OpenCardView. A card shows the date header when its group timestamp
 * differs from the previous row's, and shows the gray line when it differs from the next row's.
 */
package com.elnenex.ui.open;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnenex.model.X8DataModel.AppDataModel;
import com.elnenex.model.TimestampedList;

final class OpenListAdapter extends BaseAdapter {
  final OpenActivity activity;

  OpenListAdapter(OpenActivity activity) {
    super();
    this.activity = activity;
  }

  @Override public final Object getItem(int position) {
    return getPair(position);
  }

  @Override public final int getCount() {
    return activity.items.size();
  }

  private Pair getPair(int position) {
    return (Pair) activity.items.get(position);
  }

  @Override public final long getItemId(int position) {
    return position;
  }

  @Override public final View getView(int position, View convertView, ViewGroup parent) {
    OpenCardView cardView;
    if (convertView == null) {
      cardView = new OpenCardView(activity);
    } else {
      // Recycled views are cards, since this adapter creates no other view type.
      cardView = (OpenCardView) convertView;
    }
    Pair pair = getPair(position);
    boolean showHeader = position == 0;
    if (!showHeader) {
      Pair lastPair = getPair(position - 1);
      showHeader =
          ((TimestampedList) pair.first).timestamp != ((TimestampedList) lastPair.first).timestamp;
    }
    // The final row never gets a line. With timestamps 100, 100, 200: row 0 has a header and no
    // line, row 1 has a line and no header, and row 2 has a header and no line.
    boolean showGrayLine = position != activity.items.size() - 1;
    if (showGrayLine) {
      Pair nextPair = getPair(position + 1);
      showGrayLine =
          ((TimestampedList) pair.first).timestamp != ((TimestampedList) nextPair.first).timestamp;
    }
    cardView.bind(showHeader, showGrayLine, (TimestampedList) pair.first,
        (AppDataModel) pair.second);
    return cardView;
  }
}
