@smoke @team-shop
Feature: Orders
  Orders are placed and paid.

  @area-orders @fast
  Scenario: Place an order
    Given a passing step
    And these items:
      | name | qty |
      | pen  | 2   |
    And the payload:
      """json
      {"id": 1, "tags": ["a", "b"]}
      """
    And a small and a large attachment

  Scenario: Broken order
    Given a passing step
    When it fails with "boom"
    Then a passing step
