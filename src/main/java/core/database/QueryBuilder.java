/*
 * Builds a condition string by collecting tokens in an array and joining them with single spaces.
 * appendCondition renders a Field as name, operator SQL and a double-quoted value; appendOperator
 * adds AND or OR. Each append flips expectedType between FIELD and CONJUNCTION. append accepts
 * tokens in any order, so callers must alternate conditions and operators themselves.
 */
package core.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder {

    private enum TokenType { FIELD, CONJUNCTION };

    public enum Operator { AND, OR };

    private TokenType expectedType;

    private String[] parts;

    public QueryBuilder() {
        this.setExpectedType(TokenType.FIELD);
        this.setParts(new String[]{});
    }

    public QueryBuilder appendCondition(Field field) {
        return this.append(new StringBuilder()
                .append(field.getName())
                .append(field.getOperator().getSql())
                .append("\"")
                .append(quoteValue(field.getValue()))
                .append("\"")
                .toString());
    }

    /**
     * Embedded double quotes are doubled, so the value a"b becomes a""b and the condition ends in
     * "a""b". A null value becomes the text null.
     */
    private static String quoteValue(Object value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    public QueryBuilder appendOperator(Operator op) {
        return this.append(op == Operator.AND ? "AND" : "OR");
    }

    /**
     * Copies the array into a list and back, so each append costs time in proportion to the
     * current token count. size() counts operators as well as conditions.
     */
    private QueryBuilder append(String expression) {
        List<String> lstParts = new ArrayList<>();
        for (String part : this.getParts()) {
            lstParts.add(part);
        }
        lstParts.add(expression);
        this.setParts(lstParts.toArray(new String[]{}));
        this.setExpectedType((this.getExpectedType() == TokenType.FIELD ? TokenType.CONJUNCTION : TokenType.FIELD));
        return this;
    }

    public int size() {
        return this.getParts().length;
    }

    @Override
    public String toString() {
        // An empty builder yields an empty string.
        return TextUtils.join(" ", this.getParts());
    }

    private TokenType getExpectedType() {
        return expectedType;
    }

    private void setExpectedType(TokenType expectedType) {
        this.expectedType = expectedType;
    }

    private String[] getParts() {
        return parts;
    }

    private void setParts(String[] parts) {
        this.parts = parts;
    }
}
