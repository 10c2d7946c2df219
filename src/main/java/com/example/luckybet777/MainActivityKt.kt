package com.example.luckybet777

/**
 * File-private holder that stays null until a manager is assigned to it.
 */
private var updateManager: ForceUpdateManager? = null
