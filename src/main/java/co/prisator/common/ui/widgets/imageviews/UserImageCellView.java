/*
 * User picture cell: inflates user_image_cell_view into this layout and keeps its UserImageView
 * and registration badge; setUser passes the user to the image and shows the badge only for a
 * registered user.
 */
package co.prisator.common.ui.widgets.imageviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import co.prisator.common.R;
import co.prisator.common.models.User;

public class UserImageCellView extends RelativeLayout {

    private UserImageView _image;
    private View _registeredBadge;

    public UserImageCellView(final Context context) {
        this(context, null);
    }

    public UserImageCellView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserImageCellView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this layout as root, so the lookups through view
        // search this cell.
        View view = layoutInflater.inflate(R.layout.user_image_cell_view, this, true);

        _image = (UserImageView) view.findViewById(R.id.user_image_cell_view_image);
        _registeredBadge = view.findViewById(R.id.user_image_cell_view_registered);
    }

    public void setUser(final User user) {
        _image.setUser(user);
        // The user must not be null, since isRegistered is called on it.
        _registeredBadge.setVisibility(user.isRegistered() ? View.VISIBLE : View.GONE);
    }
}
