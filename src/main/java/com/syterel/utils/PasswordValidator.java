/*
 * Checks a candidate password against the configured rules and reports the first rule it breaks.
 * The checks run in a fixed order: minimum length, maximum length, mixed case, digit, special
 * character and then the blocked list, each optional rule only when its config flag is on. A
 * failure carries a ready-to-show message, and a pass carries a null message.
 */
package com.syterel.utils;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;

public class PasswordValidator {

    /**
     * errorMessage is null exactly when valid is true.
     */
    public record ValidationResult(boolean valid, String errorMessage) {
    }

    public static ValidationResult validate(String password, SyteRel plugin) {
        ConfigManager config = plugin.getConfigManager();

        // The password must not be null; length counts UTF-16 chars. Example: with a minimum of 6,
        // "abc" fails here and "{min}" in the message becomes "6".
        if (password.length() < config.getMinPasswordLength()) {
            String msg = config.getMessage("register-too-short")
                    .replace("{min}", String.valueOf(config.getMinPasswordLength()));
            return new ValidationResult(false, msg);
        }

        if (password.length() > config.getMaxPasswordLength()) {
            String msg = config.getMessage("register-too-long")
                    .replace("{max}", String.valueOf(config.getMaxPasswordLength()));
            return new ValidationResult(false, msg);
        }

        // Digits and symbols count as neither case, so "abc123" fails while "Abc123" passes.
        if (config.isRequireMixedCase()) {
            boolean hasUpper = false, hasLower = false;
            for (char c : password.toCharArray()) {
                if (Character.isUpperCase(c))
                    hasUpper = true;
                if (Character.isLowerCase(c))
                    hasLower = true;
            }
            // Unlike the length and blocked-list checks, these rule messages are fixed English
            // text with the config prefix and are not read from config keys.
            if (!hasUpper || !hasLower) {
                return new ValidationResult(false,
                        config.getPrefix() + ConfigManager.colorize("&cPassword must contain both uppercase and lowercase letters."));
            }
        }

        if (config.isRequireNumber()) {
            boolean hasNumber = false;
            for (char c : password.toCharArray()) {
                // Character.isDigit also accepts non-ASCII digits, not only 0-9.
                if (Character.isDigit(c)) {
                    hasNumber = true;
                    break;
                }
            }
            if (!hasNumber) {
                return new ValidationResult(false,
                        config.getPrefix() + ConfigManager.colorize("&cPassword must contain at least one number."));
            }
        }

        if (config.isRequireSpecialChar()) {
            boolean hasSpecial = false;
            for (char c : password.toCharArray()) {
                // Any character that is not a letter or digit counts, including a space.
                if (!Character.isLetterOrDigit(c)) {
                    hasSpecial = true;
                    break;
                }
            }
            if (!hasSpecial) {
                return new ValidationResult(false,
                        config.getPrefix() + ConfigManager.colorize("&cPassword must contain at least one special character."));
            }
        }

        if (config.isBlockCommonPasswords()) {
            for (String blocked : config.getBlockedPasswords()) {
                // The match ignores case, so "PASSWORD1" is rejected if the list holds
                // "password1"; only whole-password equality counts, not substrings.
                if (password.equalsIgnoreCase(blocked)) {
                    return new ValidationResult(false, config.getMessage("register-blocked-password"));
                }
            }
        }

        // Reached only when every enabled check has passed.
        return new ValidationResult(true, null);
    }
}
