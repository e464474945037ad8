// Stand-in for the loopview library's OnItemSelectedListener: told the index the wheel settled on.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
