package com.miui.miuibbs.ui.utility;

import android.database.DataSetObserver;

import java.util.ArrayList;

/**
 * The implementation may refuse a check. Callers learn the result from isItemChecked or an
 * observer callback, not from the call itself.
 */
public interface ItemCheckedController<T> {

    /**
     * 查询item是否被选中
     * @param item item
     * @return true item被选中
     */
    boolean isItemChecked(T item);

    /**
     * item被点击时调用,并对选中列表中的该item实施加入/删除
     * @param item item
     * @param checked true 点击操作为选中
     */
    void onItemCheckedChange(T item, boolean checked);

    /**
     * 获取item选中个数
     * @return 选中item个数
     */
    int getCheckedCount();

    /**
     * 获取选中items
     * @return 选中items
     */
    ArrayList<T> getCheckedItemList();

    /**
     * 某个位置的item被浏览时调用
     * @param position item位置
     */
    void onItemViewed(int position);

    /**
     * 添加选中item更改监听
     * @param observer DataSetObserver
     */
    void addCheckedSetObserver(DataSetObserver observer);

    /**
     * 删除选中item更改监听
     * @param observer DataSetObserver
     */
    void removeCheckedSetObserver(DataSetObserver observer);
}
