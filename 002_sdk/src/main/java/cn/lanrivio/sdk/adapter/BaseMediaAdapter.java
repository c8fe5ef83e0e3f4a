package cn.lanrivio.sdk.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * BaseMediaAdapter
 * <p>
 * Abstract base adapter extending {@link RecyclerView.Adapter}.
 * </p>
 */
public abstract class BaseMediaAdapter extends RecyclerView.Adapter {
}
