// Stand-in for the unserved XPopup library (com.lxj.xpopup): an attached list shown with a
// PopupWindow under its anchor view, built in code; a tap calls OnSelectListener.onSelect.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean shadowBg = true;
        private View atView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder hasShadowBg(boolean hasShadowBg) {
            this.shadowBg = hasShadowBg;
            return this;
        }

        public Builder atView(View view) {
            this.atView = view;
            return this;
        }

        /** The two layout ids may be 0 (built-in rows); contentGravity sets the text gravity. */
        public AttachListPopup asAttachList(String[] data, int[] iconIds, OnSelectListener listener,
                                            int bindLayoutId, int bindItemLayoutId, int contentGravity) {
            // bindLayoutId and bindItemLayoutId are ignored here, so nonzero ids still give the
            // built-in text rows, whereas XPopup itself inflates those layouts when they are
            // nonzero.
            return new AttachListPopup(this, data, iconIds, listener, contentGravity);
        }
    }

    public static class AttachListPopup {
        private final Builder builder;
        private final PopupWindow window;

        AttachListPopup(Builder b, String[] data, int[] iconIds, OnSelectListener listener, int gravity) {
            builder = b;
            Context ctx = b.context;
            float dp = ctx.getResources().getDisplayMetrics().density;
            LinearLayout list = new LinearLayout(ctx);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Color.WHITE);
            window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setOutsideTouchable(true);
            window.setElevation(8 * dp);
            for (int i = 0; i < data.length; i++) {
                final int position = i;
                final String text = data[i];
                TextView row = new TextView(ctx);
                row.setText(text);
                row.setTextColor(Color.DKGRAY);
                row.setTextSize(15);
                row.setGravity(gravity | android.view.Gravity.CENTER_VERTICAL);
                row.setMinWidth((int) (120 * dp));
                row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (24 * dp), (int) (12 * dp));
                if (iconIds != null && i < iconIds.length && iconIds[i] != 0) {
                    row.setCompoundDrawablesWithIntrinsicBounds(iconIds[i], 0, 0, 0);
                    row.setCompoundDrawablePadding((int) (8 * dp));
                }
                row.setOnClickListener(v -> {
                    window.dismiss();
                    if (listener != null) listener.onSelect(position, text);
                });
                list.addView(row);
            }
        }

        public AttachListPopup show() {
            window.showAsDropDown(builder.atView);
            if (builder.shadowBg) {
                // dim what lies behind the list
                View root = window.getContentView().getRootView();
                if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams p = (WindowManager.LayoutParams) root.getLayoutParams();
                    p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    p.dimAmount = 0.4f;
                    ((WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, p);
                }
            }
            return this;
        }
    }
}
