// Stand-in for the secure-storage plugin's options.
package storage

class StorageOptions(val trackStatus: Boolean)
