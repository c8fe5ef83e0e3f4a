/*
 * The picker grid's media cache; MediaAdapter creates one, nothing reads it yet.
 */
package cn.lanrivio.sdk.cache

class MediaCache
