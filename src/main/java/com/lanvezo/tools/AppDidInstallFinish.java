/*
 * Single-method callback interface whose implementers receive didInstallFinish with no arguments.
 */
package com.lanvezo.tools;

/**
 * 安装运行时所安装包的APP完成后，给APP的回调类
 */
public interface AppDidInstallFinish {
	public void didInstallFinish();
}
