/*
 * Pairs a Gun with a UserBullet, each built by its no-argument constructor.
 */
package com.telradex.common.model.profile

class Summary {
    var GunProfile: Gun

    var Bullet: UserBullet

    init {
        GunProfile = Gun()
        Bullet = UserBullet()
    }
}
