/*
 * Orders files by name in ascending order, comparing each file's name string with compareValues.
 */
package com.quateza.pocket.host

import java.io.File
import java.util.Comparator

/** 按文件名升序比较，名字小的排前。 */
internal class AscendingNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
