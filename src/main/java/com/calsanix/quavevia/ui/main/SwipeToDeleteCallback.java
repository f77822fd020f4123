/*
 * Item-touch callback for account cards. Drags are refused, and a finished swipe hands the holder,
 * direction and adapter position to SwipeListener, which decides what follows. Drawing and reset
 * act on foregroundLayout, so every holder passed in must be an OtpAdapter.OtpViewHolder, or the
 * casts throw ClassCastException.
 */
package com.calsanix.quavevia.ui.main;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calsanix.quavevia.ui.adapter.OtpAdapter;

/**
 * Swipe on an account card: only the card's foreground moves, uncovering its background, and the
 * listener is asked to confirm the deletion.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        void confirmDeleteAccount(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private final SwipeListener listener;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves an item.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The absolute position counts all of the RecyclerView's adapter items.
        listener.confirmDeleteAccount(viewHolder, direction, viewHolder.getAbsoluteAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default UI util translates only the given view by dX and dY.
        getDefaultUIUtil().onDraw(c, recyclerView, ((OtpAdapter.OtpViewHolder) viewHolder).foregroundLayout,
                dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground's translation, so a recycled or restored card is not drawn still
        // shifted.
        getDefaultUIUtil().clearView(((OtpAdapter.OtpViewHolder) viewHolder).foregroundLayout);
    }
}
