/*
 * Callback that CustomDialog's quit button calls after hiding the dialog.
 */
package com.galnovik.android.melridex.widget.popupInterface;

/**
 * Called when a popup is closed through its cancel button.
 */
public interface OnPopupCloseListener
{
    void onClose();
}
