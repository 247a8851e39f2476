package com.ixlerio;

/** A widget of the status refresh; it shares ApnWidget_1_3's buttons and views. */
public class ApnWidget_1_5 extends ApnWidget_1_3 {
}
