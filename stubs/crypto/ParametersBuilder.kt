// Stand-in for the crypto library's parameters-builder type (a marker).
package crypto

interface ParametersBuilder
