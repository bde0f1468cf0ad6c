/*
 * Compound view that inflates a search input with clear and search buttons and reports actions to
 * one SearchListener. Submissions come from the search button, the keyboard's search or done
 * action, or an Enter key press, and each passes the current text to onSearch. The clear button
 * empties the text, then calls onClear. setQuery lets code fill the box and optionally submit it
 * by simulating a search button click, so code-driven and user searches take the same path.
 */
package com.elnenex.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenex.R;

public class SimpleSearchBox extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText input;
    ImageView clearButton;
    private ImageView searchButton;
    private SearchListener listener;

    public SimpleSearchBox(Context context) {
        super(context);
        initViews();
    }

    public SimpleSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SimpleSearchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public SimpleSearchBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Every constructor ends here, so the child views and listeners exist before any other method
     * runs.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_box, this, true);
        input = (EditText)findViewById(R.id.input);
        input.setOnEditorActionListener(this);
        input.addTextChangedListener(new SearchTextWatcher(this));
        clearButton = (ImageView)findViewById(R.id.clear_button);
        clearButton.setOnClickListener(this);
        searchButton = (ImageView)findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
    }

    public final void setQuery(String text, boolean search) {
        input.setText(text);
        // Puts the cursor after the last character so typing continues the query.
        input.setSelection(input.getText().length());
        if (search) {
            // performClick goes through onClick, so the listener receives the text just set; with
            // no listener, nothing happens.
            searchButton.performClick();
        }
    }

    public final String getQuery() {
        return input.getText().toString();
    }

    public final void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public final EditText getInputView() {
        return input;
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            if (listener != null) {
                listener.onSearch(getQuery());
            }
        } else if (view == clearButton) {
            // The text is emptied before onClear, so the listener already sees an empty query.
            input.setText("");
            if (listener != null) {
                listener.onClear();
            }
        }
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Because && binds tighter than ||, this accepts a search action, a done action, or an
        // Enter key-down event; event may be null, hence the check.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (listener != null) {
                listener.onSearch(getQuery());
            }
            // Reports the action as handled even with no listener, so the editor's default
            // handling for that action does not run.
            handled = true;
        }
        return handled;
    }
}
