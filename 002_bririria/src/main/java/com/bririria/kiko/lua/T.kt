/*
 * Names each token kind the lexer hands to the parser; a token carries one of these, and only
 * COMPOUND also needs the token's op field to say which binary operator applies.
 */
package com.bririria.kiko.lua

/** Token kinds of the Lua dialect: literals, keywords and operators. */
enum class T {
    EOF, NAME, NUMBER, STRING,

    // keywords
    AND, BREAK, DO, ELSE, ELSEIF, END, FALSE, FOR, FUNCTION, GOTO, IF, IN, LOCAL, NIL, NOT, OR,
    REPEAT, RETURN, THEN, TRUE, UNTIL, WHILE,

    // operators and punctuation
    PLUS, MINUS, STAR, SLASH, BACKSLASH, PERCENT, CARET, HASH, AMP, TILDE, PIPE, XOR,
    SHL, SHR, LSHR, ROTL, ROTR, CONCAT, DOTS, EQ, NE, LT, LE, GT, GE, ASSIGN,
    LPAREN, RPAREN, LBRACE, RBRACE, LBRACKET, RBRACKET, DBCOLON, SEMI, COLON, COMMA, DOT,
    AT, DOLLAR, QUESTION,

    /** `op=` assignment; the token's `op` names the binary operator. */
    COMPOUND,
}
