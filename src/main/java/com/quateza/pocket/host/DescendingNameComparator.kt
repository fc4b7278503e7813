/*
 * Orders files by name in descending order by swapping the arguments passed to compareValues.
 */
package com.quateza.pocket.host

import java.io.File
import java.util.Comparator

/** 按文件名降序比较，名字大的排前。 */
internal class DescendingNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.name, a.name)
}
