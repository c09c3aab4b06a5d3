/*
 * A vertical LinearLayout that clips its text to maxCollapsedLines and shows a toggle only when
 * the text is longer than that. setText or bindText marks the view for remeasuring. The next
 * onMeasure then counts lines, records the full text height and captures the clipped height. A
 * click on the text or toggle flips the state and animates the layout height between those
 * heights, with touches blocked until the animation ends. Per-position states let the view be
 * recycled in a list through bindText.
 */
package com.cynodor.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.network.DensityUtils;
import com.cynodor.tools.LogUtil;

public class Store_ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private String expandText;
    private String collapseText;
    /**
     * True while the text is clipped and the toggle offers to expand it. Listeners receive the
     * negation of this value as isExpanded.
     */
    private boolean expanded = true;

    protected TextView expandableText;


    /**
     * Layout height in the clipped state, captured once by a global-layout listener after a
     * remeasure. It is the end value of the collapse animation.
     */
    private int collapsedHeight;
    /**
     * Layout height minus text height, i.e. the space used by the toggle and padding. Subtracted
     * from each animated height so the text's max height leaves room for the toggle.
     */
    private int heightOffset;
    private int maxCollapsedLines;

    /**
     * Height of all text lines plus compound padding, from measureFullHeight. It sets how far the
     * expand animation grows.
     */
    private int fullTextHeight;

    protected TextView expandCollapse;

    private Drawable expandDrawable;
    private Drawable collapseDrawable;
    private int animDuration;

    /**
     * Set for the length of a toggle animation. While it is true, onInterceptTouchEvent takes
     * every touch from the children.
     */
    private boolean animating;
    /**
     * Set by setText and cleared by the first onMeasure that acts on it, so the costly line
     * counting runs once per new text.
     */
    private boolean needsRemeasure;

    private int position; //item的position

    /**
     * Remembers the state for each list position, so a recycled view restores it in bindText.
     * Positions never stored read back as true (clipped).
     */
    private SparseBooleanArray expandStates;

    private OnExpandStateChangeListener expandStateListener;

    private int textColor;
    private float textSize;
    private int toggleColor;
    private float toggleTextSize;
    private int toggleGravity;
    private int togglePosition;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Store_ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public Store_ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public Store_ExpandableTextView(Context context) {
        this(context, null);
    }

    @Override
    public void setOrientation(int orientation) {
        // Height animation and stacking the toggle under the text depend on vertical layout, so
        // horizontal is rejected.
        if (HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    /**
     * Reads the ExpandableTextView styleable by index. Missing drawables, labels, colours and
     * sizes fall back to app resources, with 2 lines, 200 ms and 14dp as defaults. The view starts
     * GONE until setText gives it non-empty text.
     */
    private void initAttributes(AttributeSet attrs) {
        expandStates = new SparseBooleanArray();

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        this.maxCollapsedLines = typedArray.getInt(0, 2);
        this.animDuration = typedArray.getInt(1, 200);
        this.collapseDrawable = typedArray.getDrawable(2);
        this.expandDrawable = typedArray.getDrawable(3);
        this.collapseText = typedArray.getString(8);
        this.expandText = typedArray.getString(9);
        if (collapseDrawable == null) {
            collapseDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.more_up);
        }
        if (expandDrawable == null) {
            expandDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.more_down);
        }
        if (TextUtils.isEmpty(collapseText)) {
            this.collapseText = getContext().getString(R.string.collapse);
        }
        if (TextUtils.isEmpty(expandText)) {
            this.expandText = getContext().getString(R.string.expand);
        }
        textColor = typedArray.getColor(4,
                ContextCompat.getColor(getContext(), R.color._333333));
        textSize = typedArray.getDimension(6,
                DensityUtils.dp2px(getContext(), 14.0F));
        toggleColor = typedArray.getColor(5,
                ContextCompat.getColor(getContext(), R.color._3a7abc));
        toggleTextSize = typedArray.getDimension(7,
                DensityUtils.dp2px(getContext(), 14.0F));
        toggleGravity = typedArray.getInt(10, Gravity.LEFT);
        togglePosition = typedArray.getInt(11, Gravity.RIGHT);
        typedArray.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        initViews();
    }

    /**
     * Inflates the text and toggle children into this layout and applies the stored colours, sizes
     * and toggle gravity. It must run before onClick, onMeasure or setText use the children.
     */
    private void initViews() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_expand_collapse, this);
        expandableText = (TextView) findViewById(R.id.expandable_text);
        expandableText.setOnClickListener(this);

        expandCollapse = (TextView) findViewById(R.id.expand_collapse);
        updateToggle();

        expandCollapse.setOnClickListener(this);

        expandableText.setTextColor(textColor);
        expandableText.getPaint().setTextSize(textSize);

        expandCollapse.setTextColor(toggleColor);
        expandCollapse.getPaint().setTextSize(toggleTextSize);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = toggleGravity;
        expandCollapse.setLayoutParams(lp);
    }

    @Override
    public void onClick(View view) {
        // A hidden toggle means the text fits within maxCollapsedLines, so clicks do nothing.
        if (expandCollapse.getVisibility() != View.VISIBLE) {
            return;
        }

        expanded = !expanded;
        updateToggle();
        if (expandStates != null) {
            expandStates.put(position, expanded);
        }

        animating = true;

        ValueAnimator valueAnimator;
        // The state is already flipped here. True means collapse back to collapsedHeight.
        // Otherwise the view grows by the hidden part of the text: with height 120, clipped text
        // 80 and full text 200, it animates 120 to 240.
        if (expanded) {
            valueAnimator = new ValueAnimator().ofInt(getHeight(), collapsedHeight);
        } else {
            valueAnimator = new ValueAnimator().
                    ofInt(getHeight(), getHeight() + fullTextHeight - expandableText.getHeight());
        }

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                // Each frame caps the text at the frame height minus heightOffset, so the text
                // grows or shrinks with the layout and the toggle stays visible below it.
                expandableText.setMaxHeight(value - heightOffset);
                getLayoutParams().height = value;
                requestLayout();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;

                if (expandStateListener != null) {
                    // By the time the animation ends, expanded holds the new state, so its
                    // negation is reported as isExpanded.
                    expandStateListener.onExpandStateChanged(expandableText, !expanded);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        valueAnimator.setDuration(animDuration);
        valueAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return animating;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without new text, or while GONE, a normal measure is enough.
        if (!needsRemeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsRemeasure = false;

        // The toggle is hidden and the line limit lifted first, so the line count below reflects
        // the whole text.
        expandCollapse.setVisibility(GONE);
        expandableText.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Text that fits in maxCollapsedLines keeps the toggle GONE and the full height.
        if (expandableText.getLineCount() <= maxCollapsedLines) {
            return;
        }

        fullTextHeight = measureFullHeight(expandableText);
        if (expanded) {
            // Only the clipped state limits the lines. The second measure then sizes the view with
            // the toggle shown.
            expandableText.setMaxLines(maxCollapsedLines);
        }

        expandCollapse.setVisibility(VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (expanded) {
            // Heights are only known after layout, so heightOffset is read in a posted runnable.
            // collapsedHeight is read by a listener that removes itself after its first call.
            expandableText.post(new Runnable() {
                @Override
                public void run() {
                    heightOffset = getHeight() - expandableText.getHeight();
                }
            });
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                    collapsedHeight = getMeasuredHeight();
                    LogUtil.logError("info", "mCollapsedHeight:" + collapsedHeight);
                }
            });
        }
    }

    /**
     * getLineTop of the line count is the bottom of the last line. For example, 5 lines of 20 px
     * plus 8 px of padding gives 108. This needs a layout, which exists after the measure that
     * calls it.
     */
    private static int measureFullHeight(TextView textView) {
        int textHeight = textView.getLayout().getLineTop(textView.getLineCount());
        int padding = textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
        return textHeight + padding;
    }

    @SuppressWarnings("deprecation")
    private void updateToggle() {
        // Puts the state's drawable on the left when togglePosition is LEFT and on the right
        // otherwise. The label comes from the expand or collapse string resources.
        if (Gravity.LEFT == togglePosition) {
            expandCollapse.setCompoundDrawablesWithIntrinsicBounds(expanded ? expandDrawable : collapseDrawable, null, null, null);
        } else {
            expandCollapse.setCompoundDrawablesWithIntrinsicBounds(null, null, expanded ? expandDrawable : collapseDrawable, null);
        }
        expandCollapse.setText((expanded ? getResources().getString(R.string.expand) : getResources().getString(R.string.collapse)));

    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    public void setText(CharSequence text) {
        needsRemeasure = true;
        expandableText.setText(text);
        // Empty text makes the view GONE, which also makes onMeasure skip the remeasure.
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void bindText(CharSequence text, int position) {
        this.position = position;
        // Restores the state saved for this list position. The height is then reset to
        // WRAP_CONTENT, because an earlier animation left a fixed pixel height in the layout
        // params.
        this.expanded = expandStates.get(position, true);

        clearAnimation();
        updateToggle();
        expandCollapse.setText((expanded ? getResources().getString(R.string.expand) : getResources().getString(R.string.collapse)));

        setText(text);

        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public CharSequence getText() {
        // Returns an empty string before the children are inflated.
        return expandableText == null ? "" : expandableText.getText();
    }

    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView - TextView being expanded/collapsed
         * @param isExpanded - true if the TextView has been expanded
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

}
