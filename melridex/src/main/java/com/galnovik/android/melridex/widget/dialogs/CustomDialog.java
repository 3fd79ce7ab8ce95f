/*
 * A Dialog made from a theme and a layout id whose content is set, and whose subclass binding
 * runs, once in onCreate using titleString and bodyString, so subclasses fill those fields before
 * the first show. setCancelListen makes the layout's quit button hide the dialog and then notify
 * the OnPopupCloseListener.
 */
package com.galnovik.android.melridex.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.widget.popupInterface.OnPopupCloseListener;

/**
 * Themed dialog whose content is the given layout. The layout is set on the first show(), then
 * init(titleString, bodyString) lets a subclass bind its views.
 */
public class CustomDialog extends Dialog
{

    protected String titleString;

    protected String bodyString;

    private int layoutRes;

    private OnPopupCloseListener listener;

    public CustomDialog(Context cxt, int theme, int layoutRes)
    {
        super(cxt, theme);
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Content is set before init so subclasses can find their views inside it.
        setContentView(layoutRes);
        init(titleString, bodyString);
    }

    protected void init(String title, String body)
    {
    }

    public void setOnPopupCloseListener(OnPopupCloseListener listener)
    {
        this.listener = listener;
    }

    /**
     * Call after the content view is set; the layout must contain R.id.lw_btn_quit, or
     * findViewById returns null.
     */
    protected void setCancelListen()
    {
        findViewById(R.id.lw_btn_quit).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // hide keeps the dialog's views, so a later show() does not run onCreate or init
                // again.
                hide();
                if (listener != null)
                {
                    listener.onClose();
                }
            }
        });
    }

}
