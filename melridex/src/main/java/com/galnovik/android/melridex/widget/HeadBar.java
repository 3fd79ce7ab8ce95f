/*
 * Builds a title bar from XML attributes. The constructor reads the title text, the right-item
 * text and four visibility flags, inflates a fixed layout, finds its child views, and shows or
 * hides each one with VISIBLE or GONE. The setters update both the stored flag and the matching
 * view. The getters hand out the child views so callers can set their own text and listeners. The
 * left image is the only child this class listens to, and a click on it finishes the hosting
 * Activity.
 */
package com.galnovik.android.melridex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class HeadBar extends LinearLayout implements View.OnClickListener
{
    /**
     * Set from attribute index 0. TypedArray.getString returns null when the attribute is absent,
     * and that null replaces this empty default.
     */
    private String title = "";

    private Boolean showDownArrow = false;

    private Boolean showLeftItem = false;

    private Boolean showRightItem = false;

    private Boolean showRightItemImg = false;

    private String rightItemText = "";

    private ImageView btnBack;

    private LinearLayout btnCenter;

    private TextView tvTitle;

    private TextView tvRight;

    private ImageView imgDownArrow;
    
    private ImageView btnRight;

    public HeadBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Indexes 0 to 5 follow the order of the entries in R.styleable.HeadBar. Index 5, the
        // right-image flag, is read before index 4, the right text.
        TypedArray mTypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.HeadBar, 0, 0);

        this.title = mTypedArray.getString(0);

        this.showDownArrow =
            mTypedArray.getBoolean(1, false);

        this.showLeftItem =
            mTypedArray.getBoolean(2, false);

        this.showRightItem =
            mTypedArray.getBoolean(3, false);
        
        this.showRightItemImg =
            mTypedArray.getBoolean(5, false);

        this.rightItemText =
            mTypedArray.getString(4);

        // Every value is copied out before this point, because a TypedArray must not be used after
        // recycle.
        mTypedArray.recycle();

        // The layout is inflated with no parent, so its root layout params are dropped and
        // replaced by the ones passed to addView below.
        View content =
            LayoutInflater.from(context).inflate(R.layout.lw_fragment_headbar,
                null);

        // 初始化组件
        if (!isInEditMode())
        {
            // In the layout editor this block is skipped, so every child field stays null there
            // and only the bare inflated layout is drawn.
            btnBack = (ImageView) content.findViewById(R.id.lw_btn_head_left);
            btnCenter =
                (LinearLayout) content.findViewById(R.id.lw_head_btn_center);
            tvTitle =
                (TextView) content.findViewById(R.id.lw_head_text_center);
            tvRight =
                (TextView) content.findViewById(R.id.lw_head_btn_right);

            imgDownArrow =
                (ImageView) content.findViewById(R.id.lw_head_ic_down_center);
            
            btnRight = 
                (ImageView) content.findViewById(R.id.lw_head_btn_right_img);

            // These null checks cover attributes left out of the XML, so the text defined in the
            // layout itself is kept.
            if (title != null)
            {
                tvTitle.setText(title);
            }

            if (rightItemText != null)
            {
                tvRight.setText(rightItemText);
            }

            btnBack.setVisibility(showLeftItem ? View.VISIBLE : View.GONE);
            btnBack.setOnClickListener(this);

            imgDownArrow.setVisibility(showDownArrow ? View.VISIBLE
                : View.GONE);

            tvRight.setVisibility(showRightItem ? View.VISIBLE : View.GONE);
            
            btnRight.setVisibility(showRightItemImg ? View.VISIBLE : View.GONE);
        }

        this.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    }

    public ImageView getLeftItem()
    {
        return btnBack;
    }

    public TextView getCenterTitleView()
    {
        return tvTitle;
    }

    public ImageView getCenterDownArrowView()
    {
        return imgDownArrow;
    }

    public LinearLayout getCenterView()
    {
        return btnCenter;
    }

    public TextView getRightItem()
    {
        return tvRight;
    }

    public Boolean getShowDownArrow()
    {
        return showDownArrow;
    }

    /**
     * Each setter keeps the stored flag and the view in step. Passing a null Boolean throws
     * NullPointerException when it is unboxed.
     */
    public void setShowDownArrow(Boolean flag)
    {
        this.showDownArrow = flag;
        imgDownArrow.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public Boolean getShowLeftItem()
    {
        return showLeftItem;
    }

    public void setShowLeftItem(Boolean showLeftItem)
    {
        this.showLeftItem = showLeftItem;
        btnBack.setVisibility(showLeftItem ? View.VISIBLE : View.GONE);
    }

    public Boolean getShowRightItem()
    {
        return showRightItem;
    }

    public void setShowRightItem(Boolean showRightItem)
    {
        this.showRightItem = showRightItem;
        tvRight.setVisibility(showRightItem ? View.VISIBLE : View.GONE);
    }

    
    public Boolean getShowRightItemImg()
    {
        return showRightItemImg;
    }

    public void setShowRightItemImg(Boolean showRightItemImg)
    {
        this.showRightItemImg = showRightItemImg;
        btnRight.setVisibility(showRightItemImg ? View.VISIBLE : View.GONE);
    }

    public ImageView getBtnRight()
    {
        return btnRight;
    }

    /**
     * This replaces only the field that getBtnRight and setShowRightItemImg use. The given view is
     * not added to the bar.
     */
    public void setBtnRight(ImageView btnRight)
    {
        this.btnRight = btnRight;
    }
    @Override
    public void onClick(View v)
    {
        // The id is matched because btnBack is the only view given this listener. The cast needs
        // the view's context to be an Activity.
        int id = v.getId();
        if (id == R.id.lw_btn_head_left)
        {
            ((Activity) getContext()).finish();
        }

    }
}
