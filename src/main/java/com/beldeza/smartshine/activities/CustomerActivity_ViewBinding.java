/*
 * Connects the annotated view fields of CustomerActivity to their views by resource id and clears
 * them again on unbind. Each lookup fails if the id is missing or the view has the wrong type.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class CustomerActivity_ViewBinding implements Unbinder {
    private CustomerActivity target;

    public CustomerActivity_ViewBinding(CustomerActivity target) {
        // Uses the window's decor view as the lookup root, so it is only usable after
        // setContentView has inflated the layout.
        this(target, target.getWindow().getDecorView());
    }

    public CustomerActivity_ViewBinding(CustomerActivity target, View source) {
        this.target = target;

        // The quoted field description names the field in the error raised when the required view
        // is absent or of another type.
        target.iv_call = Utils.findRequiredViewAsType(source, R.id.activity_customer_iv_call, "field 'iv_call'", ImageView.class);
        target.iv_email = Utils.findRequiredViewAsType(source, R.id.activity_customer_iv_email, "field 'iv_email'", ImageView.class);
        target.tv_customer_call = Utils.findRequiredViewAsType(source, R.id.activity_customer_tv_cutomer_call, "field 'tv_customer_call'", TextView.class);
        target.tv_customer_email = Utils.findRequiredViewAsType(source, R.id.activity_customer_tv_cutomer_email, "field 'tv_customer_email'", TextView.class);
        target.relative_customer_call = Utils.findRequiredViewAsType(source, R.id.activity_customer_relative_call, "field 'relative_customer_call'", RelativeLayout.class);
        target.relative_customer_email = Utils.findRequiredViewAsType(source, R.id.activity_customer_relative_email, "field 'relative_customer_email'", RelativeLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tvTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        CustomerActivity target = this.target;
        // Target is cleared on the first unbind, so a second call throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to its views after unbinding.
        target.iv_call = null;
        target.iv_email = null;
        target.tv_customer_call = null;
        target.tv_customer_email = null;
        target.relative_customer_call = null;
        target.relative_customer_email = null;
        target.toolbar = null;
        target.tvTitle = null;
    }
}
