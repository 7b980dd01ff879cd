/*
 * Stand-in for the native stream library that DLLLoader loads, which can't be had here.
 * It holds no code: gcc -shared -fPIC -o libmljstrm12_r.so stubs/mljstrm12_r.c builds a library
 * that loads, so that the loading path runs. The loader tests build it.
 */
