@account
Feature: Account

  @area-login
  Scenario: Log in
    Given the catalogue:
      | item | price |
    Then the total is 0

  Scenario: Pay by card
    Given the catalogue:
      | item | price |
      | pen  | 10    |
    Then the payment is confirmed
    And the total is 10

  Scenario: Reset the password
    Given a user who forgot the password
    Then the total is 0
