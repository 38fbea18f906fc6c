/*
 * Turns a message selector into Tokens for the parser. createNewScanner drains the reader into a
 * string. Each getNextToken call skips whitespace and returns one token from pos_, and returns an
 * EOF token on every call once the input is used up. Keywords match regardless of case and take
 * their kind from their place in KEYWORDS. Single-character operators map through a parallel
 * string and array, and the three two-character comparisons are checked first. Every lexical error
 * is thrown as ScanError.
 */
package ch.ralleren.util.selector;

import com.metamata.parse.ScanError;
import com.metamata.parse.Token;

import java.io.IOException;
import java.io.Reader;

/**
 * The lexer of the message selector Parser. The whole input is read when the scanner is created,
 * so the reader may be closed before parsing starts.
 */
public class Scanner implements com.metamata.parse.Scanner {
	public interface ScannerConstants {
		int EOF = 0;
		int AND = 6;
		int BETWEEN = 7;
		int ESCAPE = 8;
		int FALSE = 9;
		int IN = 10;
		int IS = 11;
		int LIKE = 12;
		int NOT = 13;
		int NULL = 14;
		int OR = 15;
		int TRUE = 16;
		int EXACT_NUMERIC_LITERAL = 17;
		int APPROXIMATE_NUMERIC_LITERAL = 18;
		int STRING_LITERAL = 20;
		int IDENTIFIER = 21;
		int LPAREN = 24;
		int RPAREN = 25;
		int COMMA = 26;
		int EQ = 27;
		int GT = 28;
		int LT = 29;
		int LE = 30;
		int GE = 31;
		int NE = 32;
		int PLUS = 33;
		int MINUS = 34;
		int STAR = 35;
		int SLASH = 36;
	}

	/** Keywords in the order of their kinds, from AND (6) to TRUE (16). */
	private static final String[] KEYWORDS = {"AND", "BETWEEN", "ESCAPE", "FALSE", "IN", "IS", "LIKE",
		"NOT", "NULL", "OR", "TRUE"};
	/**
	 * A character's index in this string picks its kind in OPERATOR_KINDS, so both must keep the
	 * same order and length.
	 */
	private static final String OPERATORS = "(),=><+-*/";
	private static final int[] OPERATOR_KINDS = {ScannerConstants.LPAREN, ScannerConstants.RPAREN,
		ScannerConstants.COMMA, ScannerConstants.EQ, ScannerConstants.GT, ScannerConstants.LT, ScannerConstants.PLUS,
		ScannerConstants.MINUS, ScannerConstants.STAR, ScannerConstants.SLASH};

	private String input_;
	private int pos_ = 0;

	private Scanner(String input) {
		input_ = input;
	}

	public static Scanner createNewScanner(Reader reader) {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[256];
		try {
			for (int n; (n = reader.read(buf)) != -1;)
				sb.append(buf, 0, n);
		} catch (IOException e) {
			throw new ScanError("Cannot read selector: " + e);
		}
		return new Scanner(sb.toString());
	}

	public Token getNextToken() {
		while (pos_ < input_.length() && Character.isWhitespace(input_.charAt(pos_)))
			pos_++;
		if (pos_ >= input_.length())
			return new Token(ScannerConstants.EOF, "<EOF>");

		int start = pos_;
		char c = input_.charAt(pos_);
		if (c == '\'') {
			// '' inside a literal is a quote; the image keeps the enclosing quotes
			while (true) {
				// Searches from just past the opening quote or the last closing one. A quote right
				// after a closing quote continues the literal: 'it''s' gives the whole
				// seven-character image.
				int end = input_.indexOf('\'', pos_ + 1);
				if (end == -1)
					throw new ScanError("Unterminated string literal: " + input_.substring(start));
				pos_ = end + 1;
				if (pos_ >= input_.length() || input_.charAt(pos_) != '\'')
					return new Token(ScannerConstants.STRING_LITERAL, input_.substring(start, pos_));
			}
		}
		if (Character.isJavaIdentifierStart(c)) {
			while (pos_ < input_.length() && Character.isJavaIdentifierPart(input_.charAt(pos_)))
				pos_++;
			String image = input_.substring(start, pos_);
			for (int i = 0; i < KEYWORDS.length; i++) {
				if (KEYWORDS[i].equalsIgnoreCase(image))
					return new Token(ScannerConstants.AND + i, image);
			}
			return new Token(ScannerConstants.IDENTIFIER, image);
		}
		// A leading dot counts as a number only when a digit follows. So .5 is numeric, but a lone
		// dot falls through to the illegal-character error.
		if (Character.isDigit(c) || (c == '.' && pos_ + 1 < input_.length() && Character.isDigit(input_.charAt(pos_ + 1))))
			return scanNumber(start);
		if (OPERATORS.indexOf(c) != -1) {
			pos_++;
			if (pos_ < input_.length()) {
				// Every operator looks one character ahead, but only <=, >= and <> combine. Any
				// other pair, such as =<, yields just its first character.
				String two = input_.substring(start, pos_ + 1);
				int kind = two.equals("<=") ? ScannerConstants.LE : two.equals(">=") ? ScannerConstants.GE
					: two.equals("<>") ? ScannerConstants.NE : -1;
				if (kind != -1) {
					pos_++;
					return new Token(kind, two);
				}
			}
			return new Token(OPERATOR_KINDS[OPERATORS.indexOf(c)], String.valueOf(c));
		}
		throw new ScanError("Illegal character '" + c + "' at position " + start);
	}

	/**
	 * Digits alone are an exact numeric; a decimal point or an exponent makes it approximate.
	 */
	private Token scanNumber(int start) {
		boolean approximate = false;
		skipDigits();
		if (pos_ < input_.length() && input_.charAt(pos_) == '.') {
			approximate = true;
			pos_++;
			skipDigits();
		}
		if (pos_ < input_.length() && Character.toUpperCase(input_.charAt(pos_)) == 'E') {
			// The position of E is kept so that an E without digits after it, as in 12E or 1e+x,
			// goes back to the input. The number then stays exact, and E starts the next token.
			int mark = pos_++;
			if (pos_ < input_.length() && (input_.charAt(pos_) == '+' || input_.charAt(pos_) == '-'))
				pos_++;
			if (pos_ < input_.length() && Character.isDigit(input_.charAt(pos_))) {
				approximate = true;
				skipDigits();
			} else {
				pos_ = mark;
			}
		}
		return new Token(approximate ? ScannerConstants.APPROXIMATE_NUMERIC_LITERAL
			: ScannerConstants.EXACT_NUMERIC_LITERAL, input_.substring(start, pos_));
	}

	private void skipDigits() {
		while (pos_ < input_.length() && Character.isDigit(input_.charAt(pos_)))
			pos_++;
	}
}
