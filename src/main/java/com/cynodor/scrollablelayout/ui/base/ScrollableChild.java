package com.cynodor.scrollablelayout.ui.base;

import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;
import com.cynodor.view.BaseFragment;

/**
 * A page of a ScrollableLayout's pager: a fragment that names its scrolling view.
 */
public abstract class ScrollableChild extends BaseFragment implements ScrollableView {
}
