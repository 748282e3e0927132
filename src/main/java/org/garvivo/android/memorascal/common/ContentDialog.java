/*
 * A dialog in the Garvivo_Dialog style whose layout holds one container, and setContent swaps
 * whatever that container shows for the given view. Touching outside the dialog cancels it.
 */
package org.garvivo.android.memorascal.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.garvivo.android.memorascal.R;

public class ContentDialog extends Dialog {
    private LinearLayout contentContainer;

    public ContentDialog(Context context) {
        super(context, R.style.Garvivo_Dialog);
        setContentView(R.layout.garvivo_dialog);
        // LayoutRoot in garvivo_dialog must be a LinearLayout to match the field type.
        contentContainer = findViewById(R.id.LayoutRoot);

        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setContent(View view) {
        // すでにViewがあればすべて削除
        contentContainer.removeAllViews();
        // The view must not already have a parent, or addView throws.
        contentContainer.addView(view);
    }
}
