package org.garvivo.android.memorascal;

/**
 * The big home screen widget: the small one in a bigger layout, opening MainActivity with is_big.
 */
public class PesoWidgetProvider2 extends PesoWidgetProvider {
    @Override
    protected int getLayoutId() {
        return R.layout.widget_peso_big;
    }

    @Override
    protected boolean isBig() {
        return true;
    }
}
