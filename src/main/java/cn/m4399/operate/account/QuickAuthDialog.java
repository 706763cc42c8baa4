/*
 * Shows the accounts offered for quick authorization as a list in a dialog. Each row has an
 * avatar, the account name and a label that only the first row shows. Pressing a row's login
 * button saves that item and dismisses the dialog. The close icon calls cancel() instead, which
 * fires any cancel listener the caller set; dismiss() does not fire it. Rows are built by
 * ItemAdapter with AuthItemHolder, which looks up its views once in initView and fills them in
 * bindData for each position.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * Lists the accounts available for quick authorization.
 */
class QuickAuthDialog extends AlertDialog {

    private final String title;
    private final List<QuickAuthItem> items;

    /**
     * Both values are only stored here and read in onCreate; items must be non-null because its
     * size() is read there, and row clicks index into the same list.
     */
    public QuickAuthDialog(@NonNull Context context, String title, List<QuickAuthItem> items) {
        super(context, R.style.m4399_Theme_Dialog_Base);
        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m4399_ope_quick_auth);

        // update title
        ((TextView) findViewById(R.id.m4399_ope_id_tv_title)).setText(title);
        ((TextView) findViewById(R.id.m4399_ope_id_tv_content)).setText(
                ResourceUtils.formatStringById(R.string.m4399_ope_account_quick_auth_choice_tip,
                        items.size()));

        // The footer is added before setAdapter, as older ListView versions require, and it holds
        // only padding.
        final ListView lv = (ListView) findViewById(R.id.m4399_ope_id_lv);
        // Footer adds 20dp of bottom padding to the list
        LinearLayout footer = new LinearLayout(getContext());
        // The padding is converted from 20dp to pixels with the screen density, for example 40px
        // when the density is 2.0.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getContext().getResources().getDisplayMetrics()));
        lv.addFooterView(footer);
        lv.setAdapter(new ItemAdapter<QuickAuthItem>(lv, items,
                AuthItemHolder.class, R.layout.m4399_ope_quick_auth_item) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                // The listener is set again on every getView call because a recycled convertView
                // would otherwise keep a listener bound to an earlier position.
                item.findViewById(R.id.m4399_ope_id_tv_login).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // save() runs before dismiss(), and dismiss() does not trigger the cancel
                        // listener, so a caller only sees a cancel from the close icon or a back
                        // press.
                        QuickAuthDialog.this.items.get(position).save();
                        QuickAuthDialog.this.dismiss();
                    }
                });
                return item;
            }
        });

        findViewById(R.id.m4399_ope_id_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Binds one account row.
     */
    private static class AuthItemHolder extends ItemHolder<QuickAuthItem> {

        private NetworkImageView avatar;
        private TextView titleView;
        private TextView labelView;

        @Override
        protected void initView(View base) {
            avatar = (NetworkImageView) base.findViewById(R.id.m4399_ope_id_img_avatar);
            titleView = (TextView) base.findViewById(R.id.m4399_ope_id_tv_title);
            labelView = (TextView) base.findViewById(R.id.m4399_ope_id_tv_latest_label);
        }

        /**
         * Called for each visible position. It reuses the views cached in initView, so recycled
         * rows are overwritten field by field.
         */
        @Override
        protected void bindData(int pos, QuickAuthItem item) {
            // show avatar
            ImageLoader.create(3)
                    .url(item.getToken())
                    .header("referer", "acme")
                    .placeholder(R.drawable.m4399_ope_avatar_default)
                    .error(R.drawable.m4399_ope_avatar_default)
                    .transforms(new ImageLoader.BitmapTransformer[]{
                            new ImageLoader.BitmapTransformer() {
                                @Override
                                public Drawable transform(BitmapDrawable bmp) {
                                    // A corner radius as large as the bitmap's width rounds the
                                    // corners as far as the drawable allows, which makes a square
                                    // avatar a circle.
                                    Bitmap source = bmp.getBitmap();
                                    RoundedBitmapDrawable roundedDrawable =
                                            RoundedBitmapDrawableFactory.create(ResourceUtils.getResources(),
                                                    source);
                                    roundedDrawable.setCornerRadius(source.getWidth());
                                    roundedDrawable.setAntiAlias(true);
                                    roundedDrawable.setDither(true);
                                    return roundedDrawable;
                                }
                            }
                    })
                    .into(avatar);

            // update title
            titleView.setText(item.getAccountName());

            // show the latest flag
            labelView.setVisibility(pos == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
