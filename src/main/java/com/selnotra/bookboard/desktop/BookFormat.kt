/*
 * Enumerates the seventeen book file formats, from EPUB and PDF to MP3 audio.
 */
package com.selnotra.bookboard.desktop

enum class BookFormat { EPUB, PDF, TXT, MP3, HTML, RTF, MOBI, AZW, AZW3, FB2, MD, XML, DOCX, ODT, CHM, CBZ, CBR }
